/*
 * Condenses a labelled training set into prototypes by splitting it into clusters until each
 * cluster holds one class, then outputting one mean instance per such cluster. The first batch is
 * buffered by input, and batchFinished hands it to reduce, which runs a breadth-first queue of
 * nodes: splitByClass groups a node by class, centroid builds the means, and kMeans splits a mixed
 * node into child nodes that go back on the queue. Later batches are pushed straight through
 * unchanged. The statistics fields are filled by reduce and read by the verbose report and the
 * getters, so they only describe the most recent reduction.
 */
package weka.filters.supervised.instance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Vector;

import weka.core.Attribute;
import weka.core.Capabilities;
import weka.core.Capabilities.Capability;
import weka.core.DenseInstance;
import weka.core.EuclideanDistance;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.RevisionUtils;
import weka.core.TechnicalInformation;
import weka.core.TechnicalInformation.Field;
import weka.core.TechnicalInformation.Type;
import weka.core.TechnicalInformationHandler;
import weka.core.Utils;
import weka.core.WeightedInstancesHandler;
import weka.filters.Filter;
import weka.filters.SupervisedFilter;

/**
 <!-- globalinfo-start -->
 * RHC (Reduction through Homogeneous Clusters) is a non-parametric, cluster-based prototype abstraction (data reduction) algorithm. It keeps splitting the training set with k-Means until every cluster is homogeneous (contains instances of a single class); the centroid of each homogeneous cluster becomes a prototype of the condensed set. In every split, k is the number of classes present in the cluster and the initial means are the class centroids of that cluster.<br/>
 * Only the first batch (the training data) is reduced; subsequent batches pass through unchanged.<br/>
 * <br/>
 * For more information see:<br/>
 * <br/>
 * RHC: a non-parametric cluster-based data reduction for efficient k-NN classification (2016). Pattern Analysis and Applications. 19(1):93-109.
 * <p/>
 <!-- globalinfo-end -->
 *
 <!-- technical-bibtex-start -->
 * BibTeX:
 * <pre>
 * &#64;article{RHC2016,
 *    journal = {Pattern Analysis and Applications},
 *    number = {1},
 *    pages = {93-109},
 *    title = {RHC: a non-parametric cluster-based data reduction for efficient k-NN classification},
 *    volume = {19},
 *    year = {2016}
 * }
 * </pre>
 * <p/>
 <!-- technical-bibtex-end -->
 *
 <!-- options-start -->
 * Valid options are: <p/>
 * 
 * <pre> -I &lt;num&gt;
 *  Maximum number of k-Means iterations per split.
 *  (default 100)</pre>
 * 
 * <pre> -V
 *  Print reduction statistics to standard error.</pre>
 * 
 <!-- options-end -->
 *
 * @version $Revision: 1.1 $
 */
public class RHC 
  extends Filter
  implements SupervisedFilter, OptionHandler, TechnicalInformationHandler, WeightedInstancesHandler {

  /** for serialization. */
  static final long serialVersionUID = 7079064953548300682L;

  /** Maximum k-Means iterations used to split one node. */
  protected int m_MaxIterations = 100;
  
  /** Whether reduction statistics are printed to stderr. */
  protected boolean m_Verbose = false;
  
  /** Number of instances in the buffered training set (statistics). */
  protected int m_NumTrainingInstances = 0;
  
  /** Number of prototypes produced for the training set (statistics). */
  protected int m_NumPrototypes = 0;
  
  /** Number of tree nodes processed (statistics). */
  protected int m_NumClustersProcessed = 0;
  
  /** Reused distance calculator; initialized when the buffered batch is reduced. */
  protected transient EuclideanDistance m_Distance;

  /**
   * Returns a string describing this filter.
   * 
   * @return a description of the filter suitable for displaying in the
   * explorer/experimenter gui
   */
  public String globalInfo() {
    // The same text as the class Javadoc, with the citation appended from getTechnicalInformation
    // so both stay in step.
    return "RHC (Reduction through Homogeneous Clusters) is a non-parametric, cluster-based prototype abstraction "
        + "(data reduction) algorithm. It keeps splitting the training set with k-Means until every cluster is "
        + "homogeneous (contains instances of a single class); the centroid of each homogeneous cluster becomes a "
        + "prototype of the condensed set. In every split, k is the number of classes present in the cluster and "
        + "the initial means are the class centroids of that cluster.\n"
        + "Only the first batch (the training data) is reduced; subsequent batches pass through unchanged.\n\n"
        + "For more information see:\n\n"
        + getTechnicalInformation().toString();
  }

  /**
   * Returns an instance of a TechnicalInformation object, containing
   * detailed information about the technical background of this class,
   * e.g., paper reference or book this class is based on.
   * 
   * @return the technical information about this class
   */
  public TechnicalInformation getTechnicalInformation() {
    TechnicalInformation result = new TechnicalInformation(Type.ARTICLE);
    result.setValue(Field.AUTHOR, "Alex Moreno and Jamie Lindqvist");
    result.setValue(Field.TITLE, "RHC: a non-parametric cluster-based data reduction for efficient k-NN classification");
    result.setValue(Field.JOURNAL, "Pattern Analysis and Applications");
    result.setValue(Field.YEAR, "2016");
    result.setValue(Field.VOLUME, "19");
    result.setValue(Field.NUMBER, "1");
    result.setValue(Field.PAGES, "93-109");

    return result;
  }

  /**
   * Returns an enumeration describing the available options.
   * 
   * @return an enumeration of all the available options.
   */
  @Override
  public Enumeration<Option> listOptions() {
    // Each option is described by its text, its flag name, the number of arguments it takes, and
    // its usage line.
    Vector<Option> result = new Vector<Option>();
    result.addElement(new Option("\tMaximum number of k-Means iterations per split.\n\t(default 100)", "I", 1, "-I <num>"));
    result.addElement(new Option("\tPrint reduction statistics to standard error.", "V", 0, "-V"));
    return result.elements();
  }
  
  /**
   * Parses a given list of options.
   * 
   * @param options the list of options as an array of strings
   * @throws Exception if an option is not supported
   */
  @Override
  public void setOptions(final String[] options) throws Exception {
    String opt;
    
    // Utils.getOption removes the flag and its value from the array, which is what lets
    // checkForRemainingOptions catch unknown leftovers.
    opt = Utils.getOption('I', options);
    // A missing -I resets the limit to the default rather than keeping the previous value, so
    // applying the same options again gives the same state.
    if (opt.length() != 0) 
      setMaxIterations(Integer.parseInt(opt));
     else 
      setMaxIterations(100);
    
    setVerbose(Utils.getFlag('V', options));
    
    Utils.checkForRemainingOptions(options);
  }
  
  /**
   * Gets the current settings of the filter.
   * 
   * @return an array of strings suitable for passing to setOptions
   */
  @Override
  public String[] getOptions() {
    // -I is always written out, even at its default, so setOptions can restore the exact limit.
    Vector<String> result = new Vector<String>();
    result.add("-I");
    result.add("" + getMaxIterations());
    
    if (getVerbose())
      result.add("-V");
    
    return result.toArray(new String[result.size()]);
  }
  
  /**
   * Returns the tip text for maxIterations.
   * 
   * @return the tip text for this property
   */
  public String maxIterationsTipText() {
    return "Maximum number of k-Means iterations per split.";
  }

  /**
   * Sets the MaxIterations attribute.
   * 
   * @param value the value to set
   */
  public void setMaxIterations(final int value) {
    // A limit of at least one guarantees that the kMeans loop runs once, so its cluster list is
    // never null when empty clusters are dropped.
    if (value < 1)
      throw new IllegalArgumentException("Maximum iterations must be >= 1");
    m_MaxIterations = value;
  }

  /**
   * Gets the MaxIterations attribute.
   * 
   * @return the MaxIterations attribute
   */
  public int getMaxIterations() {
    return m_MaxIterations;
  }
  
  /**
   * Returns the tip text for verbose.
   * 
   * @return the tip text for this property
   */
  public String verboseTipText() {
    return "If true, reduction statistics are printed to standard error.";
  }

  /**
   * Sets the Verbose attribute.
   * 
   * @param value the value to set
   */
  public void setVerbose(final boolean value) {
    m_Verbose = value;
  }

  /**
   * Gets the Verbose attribute.
   * 
   * @return the Verbose attribute
   */
  public boolean getVerbose() {
    return m_Verbose;
  }
  
  /**
   * Gets the number of training instances retained for reduction.
   * 
   * @return the number of training instances
   */
  public int getNumTrainingInstances() {
    return m_NumTrainingInstances;
  }
  
  /**
   * Gets the number of prototypes produced by the reduction.
   * 
   * @return the number of prototypes
   */
  public int getNumPrototypes() {
    return m_NumPrototypes;
  }

  /**
   * Returns the capabilities of this filter.
   * 
   * @return the capabilities of this object
   */
  @Override
  public Capabilities getCapabilities() {
    Capabilities result = super.getCapabilities();
    // Starts from nothing so that only the listed attribute and class types are accepted; the
    // class must be nominal because nodes are grouped by discrete class values.
    result.disableAll();
    
    result.enable(Capability.NOMINAL_ATTRIBUTES);
    result.enable(Capability.NUMERIC_ATTRIBUTES);
    result.enable(Capability.DATE_ATTRIBUTES);
    result.enable(Capability.MISSING_VALUES);

    result.enable(Capability.NOMINAL_CLASS);
    result.enable(Capability.MISSING_CLASS_VALUES);

    // An empty training set is allowed, and reduce returns no prototypes for it.
    result.setMinimumNumberInstances(0);
    
    return result;
  }

  /**
   * Sets the format of the input instances.
   * 
   * @param instanceInfo an Instances object containing the input instances.
   * @return true if the outputFormat may be collected immediately
   * @throws Exception if the inputFormat can't be set successfully
   */
  @Override
  public boolean setInputFormat(final Instances instanceInfo) throws Exception {
    // The output structure is identical to the input because prototypes are built with the input
    // dataset's attributes.
    super.setInputFormat(instanceInfo);
    setOutputFormat(instanceInfo);
    return true;
  }

  /**
   * Input an instance for filtering. Ordinarily the instance is processed
   * and made available for output immediately. Some filters require all
   * instances to be read before producing output.
   * 
   * @param instance the input instance
   * @return true if the filtered instance may now be collected with output().
   * @throws IllegalStateException if no input structure has been defined
   */
  @Override
  public boolean input(final Instance instance) {
    if (getInputFormat() == null)
      throw new IllegalStateException("No input instance format defined");
    
    // The output queue from the previous batch is discarded only when the first instance of a new
    // batch arrives.
    if (m_NewBatch) {
      resetQueue();
      m_NewBatch = false;
    }
    
    // After the training batch, instances pass through one at a time and can be collected at once;
    // before that they are held back until batchFinished.
    if (isFirstBatchDone()) {
      push(instance);
      return true;
    } else {
      bufferInput(instance);
      return false;
    }
  }

  /**
   * Signs the filter that the batch of instances is finished and that the
   * output instances can be collected. The first batch is reduced here using
   * the RHC algorithm; subsequent batches are queued for output unchanged.
   * 
   * @return true if there are instances pending output
   * @throws IllegalStateException if no input structure has been defined
   */
  @Override
  public boolean batchFinished() throws Exception {
    if (getInputFormat() == null)
      throw new IllegalStateException("No input instance format defined");
    
    if (!isFirstBatchDone()) {
      // Copies the buffered training instances. Rows with no class are dropped because
      // splitByClass reads every class value.
      Instances dataset = new Instances(getInputFormat());
      dataset.deleteWithMissingClass();
      
      List<Instance> prototypes = reduce(dataset);
      for (Instance prototype : prototypes)
        push(prototype);
      
      if (m_Verbose) {
        // For example, 1000 training instances reduced to 50 prototypes gives 950 removed and a
        // rate of 95.00%. The zero guard avoids dividing by zero on an empty batch.
        int removed = m_NumTrainingInstances - m_NumPrototypes;
        double rate = (m_NumTrainingInstances == 0) ? 0 : 100.0 * removed / m_NumTrainingInstances;
        System.err.println("RHC: " + m_NumTrainingInstances + " -> " + m_NumPrototypes
            + " instances (reduction rate " + Utils.doubleToString(rate, 2) + "%, "
            + m_NumClustersProcessed + " clusters processed)");
      }
    }
    
    // The buffer is cleared here, so a new training batch is never reduced; only the first batch
    // is ever condensed.
    flushInput();
    m_NewBatch = true;
    m_FirstBatchDone = true;
    
    return (numPendingOutput() != 0);
  }

  /**
   * Performs the RHC reduction on the given dataset.
   * 
   * @param dataset the instances to reduce (only the numeric/nominal attribute values are used)
   * @return the list of prototypes
   */
  protected List<Instance> reduce(final Instances dataset) {
    List<Instance> prototypes = new ArrayList<Instance>();
    
    // Recorded before the empty check so the statistics stay consistent even when nothing is
    // reduced.
    m_NumTrainingInstances = dataset.numInstances();
    m_NumClustersProcessed = 0;
    
    if (dataset.numInstances() == 0) {
      m_NumPrototypes = 0;
      return prototypes;
    }
    
    // Created once per reduction and shared by every kMeans call, so all distances use the same
    // normalisation over the whole training set.
    m_Distance = new EuclideanDistance(dataset);
    
    // The dataset is the root of the cluster tree
    Queue<List<Instance>> queue = new LinkedList<List<Instance>>();
    List<Instance> allInstances = new ArrayList<Instance>(dataset.numInstances());
    for (int i = 0; i < dataset.numInstances(); i++)
      allInstances.add(dataset.instance(i));
    queue.add(allInstances);
    
    // Processed breadth-first. Each split hands back smaller or purer subsets, and a node that is
    // already homogeneous is not split again, so the queue empties.
    while (!queue.isEmpty()) {
      List<Instance> node = queue.poll();
      m_NumClustersProcessed++;
      
      Map<Double, List<Instance>> byClass = splitByClass(node);
      
      // Homogeneous leaf: the centroid becomes a prototype
      if (byClass.size() == 1) {
        // The centroid keeps the leaf's class, because every member has the same nominal class
        // value and that value is the most frequent one.
        prototypes.add(centroid(node, dataset));
        continue;
      }
      
      // Split the node with k-Means, where k is the number of classes in the
      // node and the initial means are the per-class centroids
      List<Instance> initialMeans = new ArrayList<Instance>(byClass.size());
      // The class groups come out in order of first appearance, so mean c starts at the centre of
      // the c-th class seen. For example, a node with classes 0, 2 and 1 (in that order) gets k=3
      // and the means for 0, 2 and 1.
      for (List<Instance> classInstances : byClass.values())
        initialMeans.add(centroid(classInstances, dataset));
      
      List<List<Instance>> clusters = kMeans(node, initialMeans, dataset);
      // If k-Means leaves everything in one cluster, requeueing it would repeat the same split
      // forever. Falling back to the class groups forces progress, and each group becomes a leaf
      // on its next visit.
      if (clusters.size() < 2)
        clusters = new ArrayList<List<Instance>>(byClass.values()); 
      queue.addAll(clusters);
    }
    
    m_NumPrototypes = prototypes.size();
    return prototypes;
  }
  
  /**
   * Groups the given instances by class value.
   * 
   * @param node the instances (must have a class value)
   * @return a map from class value to the instances that have it
   */
  protected Map<Double, List<Instance>> splitByClass(final List<Instance> node) {
    // LinkedHashMap keeps class groups in order of first appearance, so the initial means and the
    // fallback clusters come out in a fixed order for a given input order.
    Map<Double, List<Instance>> result = new LinkedHashMap<Double, List<Instance>>();
    
    for (Instance instance : node) {
      // The class value is boxed to a Double key; equal class indices map to the same key.
      Double classValue = instance.classValue();
      List<Instance> classInstances = result.get(classValue);
      if (classInstances == null) {
        classInstances = new ArrayList<Instance>();
        result.put(classValue, classInstances);
      }
      classInstances.add(instance);
    }
    
    return result;
  }
  
  /**
   * Splits the given instances into (up to) k clusters using k-Means.
   * 
   * @param node the instances to cluster
   * @param initialMeans the k initial mean instances
   * @param dataset the dataset the instances belong to
   * @return the non-empty clusters that were found
   */
  protected List<List<Instance>> kMeans(final List<Instance> node, final List<Instance> initialMeans, 
                                        final Instances dataset) {
    
    int n = node.size();
    // Starting every slot at -1 makes the first assignment pass always report a change, so the
    // means are updated at least once unless the loop limit cuts it short.
    int[] assignment = new int[n];
    for (int i = 0; i < n; i++)
      assignment[i] = -1;
    
    // A copy, so setting a retired mean to null below never changes the caller's list.
    List<Instance> means = new ArrayList<Instance>(initialMeans);
    
    List<List<Instance>> clusters = null;
    for (int iter = 0; iter < m_MaxIterations; iter++) {
      // Assignment step
      boolean changed = false;
      for (int i = 0; i < n; i++) {
        int best = -1;
        // Starting at infinity means the first non-null mean is always taken. The strict
        // comparison resolves ties in favour of the lowest cluster index.
        double bestDistance = Double.POSITIVE_INFINITY;
        for (int c = 0; c < means.size(); c++) {
          Instance mean = means.get(c);
          // A null mean marks a cluster that emptied in an earlier round; it takes no further
          // instances.
          if (mean == null)
            continue;
          
          double distance = m_Distance.distance(node.get(i), mean);
          if (distance < bestDistance) {
            bestDistance = distance;
            best = c;
          }
        }
        
        if (assignment[i] != best) {
          assignment[i] = best;
          changed = true;
        }
      }
      
      // The clusters are rebuilt from the assignments on every pass, before the convergence check,
      // so the returned grouping always matches the final assignments.
      clusters = new ArrayList<List<Instance>>(means.size());
      for (int c = 0; c < means.size(); c++)
        clusters.add(new ArrayList<Instance>());
      for (int i = 0; i < n; i++)
        clusters.get(assignment[i]).add(node.get(i));
      
      // Stops once no instance changes cluster; at that point the means already match their
      // clusters.
      if (!changed)
        break;
      
      // Update step
      for (int c = 0; c < means.size(); c++) {
        List<Instance> clusterInstances = clusters.get(c);
        // The new mean is the centroid of each cluster. An empty cluster is retired with null
        // rather than kept at its old position.
        means.set(c, clusterInstances.isEmpty() ? null : centroid(clusterInstances, dataset));
      }
    }
    
    // Drop any empty clusters
    List<List<Instance>> result = new ArrayList<List<Instance>>();
    // Retired or empty clusters are left out, so the caller sees only the clusters that hold
    // instances and can count them to detect a failed split.
    for (List<Instance> cluster : clusters)
      if (!cluster.isEmpty())
        result.add(cluster);
    
    return result;
  }
   
  /**
   * Computes the centroid (mean instance) of the given instances. Numeric
   * attributes get the (weighted) mean, nominal attributes the most frequent
   * value, and all other attributes are set to missing.
   * 
   * @param instances the instances (at least one)
   * @param dataset the dataset the instances belong to
   * @return the centroid instance
   */
  protected Instance centroid(final List<Instance> instances, final Instances dataset) {
    int numAttributes = dataset.numAttributes();
    double[] values = new double[numAttributes];
    
    for (int attIndex = 0; attIndex < numAttributes; attIndex++) {
      Attribute attribute = dataset.attribute(attIndex);
      
      if (attribute.isNumeric()) {
        double sum = 0.0;
        double weightSum = 0.0;
        for (Instance instance : instances) {
          if (!instance.isMissing(attIndex)) {
            // This is a weighted mean. For example, values 2 (weight 1) and 4 (weight 3) give (2 +
            // 12) / 4 = 3.5, and missing values are left out of both sums.
            sum += instance.weight() * instance.value(attIndex);
            weightSum += instance.weight();
          }
        }
        // If every value is missing, the centroid's value is missing too instead of dividing by
        // zero.
        values[attIndex] = (weightSum > 0) ? (sum / weightSum) : Utils.missingValue();
      } else if (attribute.isNominal()) {
        double[] counts = new double[attribute.numValues()];
        boolean any = false;
        for (Instance instance : instances) {
          if (!instance.isMissing(attIndex)) {
            // Each nominal value's index is the array slot. Weights add up per value, so the mode
            // is decided by total weight rather than by count.
            counts[(int) instance.value(attIndex)] += instance.weight();
            any = true;
          }
        }
        // Utils.maxIndex returns the index of the heaviest value, stored as the attribute's
        // internal value.
        values[attIndex] = any ? Utils.maxIndex(counts) : Utils.missingValue();
      } else {
        values[attIndex] = Utils.missingValue();
      }
    }
    
    // Each prototype gets weight 1 no matter how many instances or how much weight its cluster
    // held.
    Instance result = new DenseInstance(1.0, values);
    // Attaching the dataset gives the centroid the training attributes, so it can be measured by
    // m_Distance and pushed as output with the same format.
    result.setDataset(dataset);
    
    return result;
  }

  /**
   * Returns the revision string.
   * 
   * @return the revision
   */
  @Override
  public String getRevision() {
    return RevisionUtils.extract("$Revision: 1.1 $");
  }

  /**
   * Main method for running this filter.
   * 
   * @param argv should contain the following arguments: -i input_file -o
   * output_file
   */
  public static void main(final String[] argv) {
    // Reads input, output and filter options from the command line and applies this filter through
    // the standard Filter runner.
    runFilter(new RHC(), argv);
  }
}
