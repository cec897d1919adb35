/*
 * Tests the RHC instance-reduction filter through the command-line main, through Filter.useFilter
 * and inside a FilteredClassifier with IBk. A hand-worked nine-point dataset, TINY, reduces to
 * four prototypes, and several tests share their expected rows in output order. Helpers parse ARFF
 * text with the last attribute as class, turn instances into strings and write text to numbered
 * files in a TemporaryFolder, which JUnit creates fresh for each test. The verbose test swaps
 * System.err out and restores it in a finally block, so later tests still print to the real
 * stream.
 */
package weka.filters.supervised.instance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.classifiers.lazy.IBk;
import weka.classifiers.meta.FilteredClassifier;
import weka.core.Instances;
import weka.core.UnsupportedAttributeTypeException;
import weka.core.converters.ConverterUtils.DataSource;
import weka.filters.Filter;

/** Runs each job of the RHC filter the way Weka joins it: main, Filter.useFilter and FilteredClassifier. */
public class RHCTest {

  /**
   * Shared header with two numeric attributes and a nominal class {a,b}; TINY and the test batch
   * are appended to it.
   */
  private static final String HEADER = "@relation t\n@attribute x numeric\n@attribute y numeric\n@attribute class {a,b}\n@data\n";

  /**
   * Two tight groups, a around (3,3) and b around (11,11), and one b at (5,5) inside the a group.
   * The root splits into the a group with (5,5) and the b group; the first splits into
   * {(0,0),(0,6),(6,0)} and {(6,6),(5,5)}, and the last into its two points: 7 clusters, 4 prototypes.
   */
  private static final String TINY = "0,0,a\n0,6,a\n6,0,a\n6,6,a\n5,5,b\n10,10,b\n10,12,b\n12,10,b\n12,12,b\n";

  /**
   * Rows in the order the filter emits them: the b group's mean (10..12 averages to 11,11), the
   * mean of the three a corners ((0+0+6)/3 = 2), then the single points (6,6) and (5,5).
   */
  private static final List<String> TINY_PROTOTYPES = Arrays.asList("11,11,b", "2,2,a", "6,6,a", "5,5,b");

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * The class is set to the last attribute, as the filter's class checks need a class index before
   * setInputFormat.
   */
  private static Instances arff(String text) throws Exception {
    Instances data = new Instances(new StringReader(text));
    data.setClassIndex(data.numAttributes() - 1);
    return data;
  }

  private static List<String> rows(Instances data) {
    List<String> result = new ArrayList<String>();
    for (int i = 0; i < data.numInstances(); i++)
      result.add(data.instance(i).toString());
    return result;
  }

  /**
   * Each file is named after the count of entries already in the folder (0.arff, then 1.arff), so
   * calls within one test get distinct names.
   */
  private String file(String text) throws Exception {
    File f = folder.newFile(folder.getRoot().list().length + ".arff");
    Files.write(f.toPath(), text.getBytes("UTF-8"));
    return f.getPath();
  }

  @Test
  public void mainWritesTheHandWorkedPrototypes() throws Exception {
    // main writes this file itself, and "-c last" makes the last attribute the class.
    String out = folder.getRoot() + "/out.arff";
    RHC.main(new String[] {"-i", file(HEADER + TINY), "-o", out, "-c", "last"});
    assertEquals(TINY_PROTOTYPES, rows(DataSource.read(out)));
  }

  @Test
  public void verboseReportsTheStatisticsOnStderr() throws Exception {
    RHC filter = new RHC();
    filter.setOptions(new String[] {"-V"});
    Instances data = arff(HEADER + TINY);
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    PrintStream saved = System.err;
    System.setErr(new PrintStream(err, true));
    try {
      filter.setInputFormat(data);
      Filter.useFilter(data, filter);
    } finally {
      System.setErr(saved);
    }
    // 55.56% is (9 - 4) / 9; the 7 clusters are the root, its two halves, the two parts of the a
    // half, and the two single points.
    assertTrue(err.toString(), err.toString().contains("RHC: 9 -> 4 instances (reduction rate 55.56%, 7 clusters processed)"));
    assertEquals(9, filter.getNumTrainingInstances());
    assertEquals(4, filter.getNumPrototypes());
  }

  @Test
  public void options() throws Exception {
    RHC filter = new RHC();
    filter.setOptions(new String[] {"-I", "7", "-V"});
    RHC copy = new RHC();
    // Round-tripping through getOptions shows that -I and -V are both written back out.
    copy.setOptions(filter.getOptions());
    assertEquals(7, copy.getMaxIterations());
    assertTrue(copy.getVerbose());

    IllegalArgumentException zero = assertThrows(IllegalArgumentException.class,
        () -> filter.setOptions(new String[] {"-I", "0"}));
    assertEquals("Maximum iterations must be >= 1", zero.getMessage());
    Exception unknown = assertThrows(Exception.class, () -> filter.setOptions(new String[] {"-X"}));
    assertTrue(unknown.getMessage(), unknown.getMessage().contains("-X"));

    // setOptions resets absent options to their defaults rather than keeping copy's earlier 7 and
    // true.
    copy.setOptions(new String[0]);
    assertEquals(100, copy.getMaxIterations());
    assertFalse(copy.getVerbose());
  }

  @Test
  public void laterBatchesPassThroughUnchanged() throws Exception {
    // The rows hold missing values and a point equal to a training prototype; with -b only the
    // first file is reduced, and the second must come out row for row as written.
    String test = "12,0,a\n0,12,?\n5,5,b\n3.25,?,a\n";
    String out = folder.getRoot() + "/train.arff";
    String testOut = folder.getRoot() + "/test.arff";
    RHC.main(new String[] {"-b", "-i", file(HEADER + TINY), "-o", out, "-r", file(HEADER + test), "-s", testOut,
        "-c", "last"});
    assertEquals(TINY_PROTOTYPES, rows(DataSource.read(out)));
    assertEquals(Arrays.asList(test.split("\n")), rows(DataSource.read(testOut)));
  }

  @Test
  public void inputChecks() throws Exception {
    Instances numericClass = arff("@relation n\n@attribute x numeric\n@attribute y numeric\n@data\n1,2\n");
    assertThrows(UnsupportedAttributeTypeException.class, () -> new RHC().setInputFormat(numericClass));

    RHC filter = new RHC();
    // The two rows with a missing class are dropped before reduction, which is why the training
    // count stays 9 and the prototypes match TINY alone.
    Instances unlabelled = arff(HEADER + "3,3,?\n" + TINY + "11,11,?\n");
    filter.setInputFormat(unlabelled);
    assertEquals(TINY_PROTOTYPES, rows(Filter.useFilter(unlabelled, filter)));
    assertEquals(9, filter.getNumTrainingInstances());

    Instances empty = arff(HEADER);
    // The same filter is reused on an empty set; equalHeadersMsg returns null when the output
    // header matches the input header.
    filter.setInputFormat(empty);
    Instances reduced = Filter.useFilter(empty, filter);
    assertEquals(0, reduced.numInstances());
    assertNull(empty.equalHeadersMsg(reduced));
  }

  /** Times out rather than hanging if the fall-back for a split that fails stops forcing progress. */
  @Test(timeout = 60000)
  public void reductionRules() throws Exception {
    // Identical points: k-Means leaves them in one cluster, so the classes are split apart directly.
    Instances same = arff(HEADER + "1,1,a\n1,1,b\n1,1,a\n");
    RHC filter = new RHC();
    filter.setInputFormat(same);
    // The two a rows collapse into one prototype, and a comes before b.
    assertEquals(Arrays.asList("1,1,a", "1,1,b"), rows(Filter.useFilter(same, filter)));

    // x: (2*1 + 4*3) / 4, the missing x left out; colour: green weighs 3 against red's 2.
    Instances weighted = arff("@relation w\n@attribute x numeric\n@attribute colour {red,green}\n"
        + "@attribute class {a,b}\n@data\n2,red,a,{1}\n4,green,a,{3}\n?,red,a,{1}\n");
    filter.setInputFormat(weighted);
    // All three a rows become a single prototype, with the weighted mean for x and the weighted
    // majority for colour.
    assertEquals(Arrays.asList("3.5,green,a"), rows(Filter.useFilter(weighted, filter)));
  }

  @Test
  public void filteredClassifierWithIBkClassifiesHeldOutPoints() throws Exception {
    Instances data = DataSource.read("data/example.arff");
    data.setClassIndex(data.numAttributes() - 1);
    RHC filter = new RHC();
    FilteredClassifier classifier = new FilteredClassifier();
    classifier.setFilter(filter);
    classifier.setClassifier(new IBk());
    classifier.buildClassifier(data);
    // After buildClassifier the filter's count reflects the training data that FilteredClassifier
    // passed through it.
    assertEquals(7, filter.getNumPrototypes());

    Instances heldOut = arff("@relation h\n@attribute x numeric\n@attribute y numeric\n@attribute class {a,b,c}\n"
        + "@data\n1.2,1.8,a\n8.5,8.2,b\n1.5,8.6,c\n4.4,5,a\n");
    // A delta of 0 works because nominal class values are exact indices, so IBk's prediction must
    // name the same class.
    for (int i = 0; i < heldOut.numInstances(); i++)
      assertEquals(heldOut.instance(i).classValue(), classifier.classifyInstance(heldOut.instance(i)), 0);
  }
}
