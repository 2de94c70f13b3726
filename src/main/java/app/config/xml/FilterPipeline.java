package app.config.xml;

import com.mivalor.areafiltering.KernelFilter;
import com.mivalor.areafiltering.Node;
import com.mivalor.areafiltering.OverlayFilter;
import com.mivalor.areafiltering.RasterSource;
import com.mivalor.areafiltering.ReclassifyFilter;
import com.mivalor.areafiltering.ResampleFilter;
import com.mivalor.areafiltering.StaticSource;
import com.mivalor.areafiltering.TileProcessor;
import com.mivalor.areafiltering.TraceViewer;
import com.mivalor.areafiltering.Vectorizer;
import com.mivalor.filter.TravelerFilter;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The {@code FilterPipeline} class builds a chain of filters from configuration nodes.
 *
 * <p>Each created filter is stored in the filter map under {@code "_prev_"}, so that the
 * next filter can refer to it.</p>
 *
 * <p>This class provides access to:</p>
 * <ul>
 *   <li>The complete list of {@link TileProcessor} instances associated with the pipeline.</li>
 *   <li>The last filter defined in the pipeline, which acts as the source for
 *   {@link TileProcessor} instances.</li>
 * </ul>
 */
public class FilterPipeline {

  private ArrayList tileProcessors = new ArrayList();
  private Map filterMap = new HashMap();
  private Node lastFilter;

  public void createFilter(final ConfigNode node) throws ConfigException {
    final String type;
    Node filter = null;
    if ((type = node.getName()).equals("KernelFilter")) {
      filter = new KernelFilter(node, filterMap);
    } else if (type.equals("ResampleFilter")) {
      filter = new ResampleFilter(node, filterMap);
    } else if (type.equals("ReclassifyFilter")) {
      filter = new ReclassifyFilter(node, filterMap);
    } else if (type.equals("Source")) {
      filter = new RasterSource(node, filterMap);
    } else if (type.equals("Vectorizer")) {
      filter = new Vectorizer(node, filterMap);
    } else if (type.equals("ViewFilter")) {
      filter = new TraceViewer(node, filterMap);
    } else if (type.equals("StaticSource")) {
      filter = new StaticSource(node, filterMap);
    } else if (type.equals("OverlayFilter")) {
      filter = new OverlayFilter(node, filterMap);
    } else if (type.equals("TravelerFilter")) {
      filter = new TravelerFilter(node, filterMap);
    } else if (type.equals("TileProcessor")) {
      final TileProcessor processor = new TileProcessor(node);
      tileProcessors.add(processor);
      // A TileProcessor is bound to whichever filter precedes it at this point, or to null if none
      // does yet; it never becomes the previous filter itself. Unknown element names are ignored.
      processor.setSource(lastFilter);
    }
    if (filter != null) {
      // Overwriting "_prev_" lets the next filter's constructor find this one in the map, so the
      // order of elements in the configuration is the order of the chain.
      filterMap.put("_prev_", filter);
      lastFilter = filter;
    }
  }

  public void setPrevious(final Node previous) {
    filterMap.put("_prev_", previous);
    lastFilter = previous;
  }

  public void addTileProcessor(final TileProcessor processor) {
    tileProcessors.add(processor);
    processor.setSource(lastFilter);
  }

  public ArrayList getTileProcessors() {
    return tileProcessors;
  }

  public Node getLastFilter() {
    return lastFilter;
  }


  /**
   * Runs the pipeline of the XML configuration file: each element of its root becomes a filter, then each
   * TileProcessor runs.
   */
  public static void main(final String[] args) throws Exception {
    final FilterPipeline pipeline = new FilterPipeline();
    try (InputStream in = new FileInputStream(args[0])) {
      for (final ConfigNode node : new XmlConfig(in, null).getChildren()) {
        pipeline.createFilter(node);
      }
    }
    // Processors run only after every element has been read, in the order they were defined.
    for (final Object processor : pipeline.getTileProcessors()) {
      ((TileProcessor) processor).run();
    }
  }

  public static double parseDouble(final String value) {
    // Locale.ENGLISH makes '.' the decimal separator whatever the default locale is, so "1,234.5"
    // gives 1234.5. Parsing stops at the first unusable character, so "3.5x" gives 3.5.
    final var format = NumberFormat.getInstance(Locale.ENGLISH);
    try {
      // Null or unparseable input, such as "abc", ends up as NumberFormatException.
      return format.parse(value.trim()).doubleValue();
    } catch (final Exception ex) {
      throw new NumberFormatException("Unable to parse double");
    }
  }


}
