package oracle.sdovis;

import java.awt.Color;
import java.awt.Font;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.OMSException;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleArea;
import oracle.sdovis.style.StyleColor;
import oracle.sdovis.style.StyleException;
import oracle.sdovis.style.StyleLine;
import oracle.sdovis.style.StyleMarker;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.stylex.AdvancedStyle;
import oracle.sdovis.stylex.BarChartStyle;
import oracle.sdovis.stylex.BucketStyle;
import oracle.sdovis.stylex.CollectionStyle;
import oracle.sdovis.stylex.ColorSchemeStyle;
import oracle.sdovis.stylex.DotDensityStyle;
import oracle.sdovis.stylex.HeatMapStyle;
import oracle.sdovis.stylex.PieChartStyle;
import oracle.sdovis.stylex.VariableMarkerStyle;
import oracle.sdovis.stylex.VariablePieChartStyle;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StyleFactory
{
  private static Logger log =
    LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
  private static Style _4Point = new StyleColor(Color.red,
                                                Color.red);
  private static Style _4LineString = new StyleColor(null,
                                                     Color.black);
  private static Style _4Polygon = new StyleColor(new Color(Color.darkGray.
      getRed(), Color.darkGray.getGreen(), Color.darkGray.getBlue(), 128),
                                                  Color.black);

  private static Style _4Text = new StyleText(new java.awt.Font("Dialog",
      Font.PLAIN, 12),
                                              Color.blue, 2.0F);

  /**
   * create one of the styles - StyleMarker, StyleLine, StyleColor, StyleText or StyleArea based
   * on the class attribute value in the xml string
   */
  public static Style createStyleFromXML(String xml)
  {
    if (xml == null)
      return null;

    int idx = xml.indexOf("class=");
    int idx2 = 0;
    if (idx < 0)
      return null;

    //find out the class name
    idx += 7;
    idx2 = idx;
    try
    {
      while (xml.charAt(idx2++) != '\"')
        ;
    } catch (IndexOutOfBoundsException e)
    {
      System.err.println(RSBundle.getMsg("MAPVIEWER-01008"));
      return null;
    }
    String cls = xml.substring(idx, idx2 - 1);
    if (cls == null || cls.length() < 4)
    {
      System.err.println(RSBundle.getMsg("MAPVIEWER-01009"));
      return null;
    }

    cls = cls.toUpperCase();

    //no introspection
    try
    {
      if (cls.equals("COLOR"))
      {
        return new StyleColor(xml);
      } else if (cls.equals("LINE"))
      {
        return new StyleLine(xml);
      } else if (cls.equals("TEXT"))
      {
        return new StyleText(xml);
      } else if (cls.equals("MARKER"))
      {
        return new StyleMarker(xml);
      } else if (cls.equals("AREA"))
      {
        return new StyleArea(xml, null);
      } else
      {
        System.err.println(RSBundle.getMsg("MAPVIEWER-01010"));
        return null;
      }
    } catch (Exception e)
    {
      e.printStackTrace(System.err);
      return null;
    }
  }

  /**
   * Get the style type only, without create the real style instance.
   * @param xml - the xml string
   * @return - the style type ("COLOR", "LINE", "TEXT", "MARKER" or "AREA"),
   * taken from the class attribute.
   * Return null if no match or any error.
   */
  public static String getSimpleStyleTypeFromXML(String xml)
  {
    if (xml == null)
      return null;

    int idx = xml.indexOf("class=");
    int idx2 = 0;
    if (idx < 0)
      return null;

    //find out the class name
    idx += 7;
    idx2 = idx;
    try
    {
      while (xml.charAt(idx2++) != '\"')
        ;
    } catch (IndexOutOfBoundsException e)
    {
      return null;
    }
    String cls = xml.substring(idx, idx2 - 1);
    if (cls == null || cls.length() < 4)
    {
      return null;
    }

    cls = cls.toUpperCase();
    if (cls.equals("COLOR"))
    {
      return "COLOR";
    } else if (cls.equals("LINE"))
    {
      return "LINE";
    } else if (cls.equals("TEXT"))
    {
      return "TEXT";
    } else if (cls.equals("MARKER"))
    {
      return "MARKER";
    } else if (cls.equals("AREA"))
    {
      return "AREA";
    } else
    {
      return null;
    }
  }

  public static Style getDefaultStyle(int primitive_type)
  {
    Style sty = null;
    switch (primitive_type)
    {
      case 1: //point
      case 5: //point
        sty = _4Point;
        break;
      case 2: //linestring
      case 6: //linestring
        sty = _4LineString;
        break;
      case 3: //polygon
      case 4:
      case 7: //polygon
        sty = _4Polygon;
        break;
    }

    return sty;
  }

  public static Style getDefaultTextStyle()
  {
    return _4Text;
  }

  public static AdvancedStyle createAdvancedStyle(Document doc, StyleCache sc,
      Hashtable dynaStyles)
      throws DataException
  {
    Node adv = XMLDOMParser.getSubElement(doc, "AdvancedStyle");
    if (adv == null)
    {
      System.err.println("Invalid advanced style definition.");
      return null;
    }

    try
    {
      //bucket style
      Node elem = XMLDOMParser.getSubElement(adv, "BucketStyle");
      if (elem != null)
      {
        BucketStyle bs = new BucketStyle(doc);
        bs.resolveStyles(sc, dynaStyles);
        return bs;
      }

      //colorscheme style
      elem = XMLDOMParser.getSubElement(
          XMLDOMParser.getSubElement(adv, "ColorSchemeStyle"), "Buckets");
      if (elem != null)
      {
        ColorSchemeStyle cs = new ColorSchemeStyle(doc);
        cs.resolveStyles(sc, dynaStyles);
        return cs;
      }

      //variable marker style
      elem = XMLDOMParser.getSubElement(
          XMLDOMParser.getSubElement(adv, "VariableMarkerStyle"), "Buckets");
      if (elem != null)
      {
        VariableMarkerStyle vms = new VariableMarkerStyle(doc);
        vms.resolveStyles(sc, dynaStyles);
        return vms;
      }

      //variable pie style
      elem = XMLDOMParser.getSubElement(
          XMLDOMParser.getSubElement(adv, "VariablePieChartStyle"), "Buckets");
      if (elem != null)
      {
        VariablePieChartStyle vpc = new VariablePieChartStyle(doc);
        vpc.resolveStyles(sc, dynaStyles);
        return vpc;
      }

      //pie style
      elem = XMLDOMParser.getSubElement(adv, "PieChartStyle");
      if (elem != null)
      {
        PieChartStyle pcs = new PieChartStyle(doc);
        pcs.resolveStyles(sc, dynaStyles);
        return pcs;
      }

      //dot density style
      elem = XMLDOMParser.getSubElement(adv, "DotDensityStyle");
      if (elem != null)
      {
        DotDensityStyle dds = new DotDensityStyle(doc);
        dds.resolveStyles(sc, dynaStyles);
        return dds;
      }

      //collection style
      elem = XMLDOMParser.getSubElement(adv, "CollectionStyle");
      if (elem != null)
      {
        CollectionStyle cs = new CollectionStyle(doc);
        cs.resolveStyles(sc, dynaStyles);
        return cs;
      }

      //bar chart style
      elem = XMLDOMParser.getSubElement(adv, "BarChartStyle");
      if (elem != null)
      {
        BarChartStyle bcs = new BarChartStyle(doc);
        bcs.resolveStyles(sc, dynaStyles);
        return bcs;
      }

      //heat map style
      elem = XMLDOMParser.getSubElement(adv, "HeatMapStyle");
      if (elem == null)
        return null;

      HeatMapStyle hms = new HeatMapStyle(doc);
      hms.resolveStyles(sc, dynaStyles);
      return hms;
    } catch (Exception e)
    {
      throw new DataException("cannot create advanced style: " + e.getMessage(), e);
    }
  }

  public static AdvancedStyle createAdvancedStyle(Document doc)
  throws DataException
  {
    Node adv = XMLDOMParser.getSubElement(doc, "AdvancedStyle");
    if (adv == null)
    {
      System.err.println("Invalid advanced style definition.");
      return null;
    }

    try
    {
      //bucket style
      Node elem = XMLDOMParser.getSubElement(adv, "BucketStyle");
      if (elem != null)
      {
        return new BucketStyle(doc);
      }

      //colorscheme style
      elem = XMLDOMParser.getSubElement(
          XMLDOMParser.getSubElement(adv, "ColorSchemeStyle"), "Buckets");
      if (elem != null)
      {
        return new ColorSchemeStyle(doc);
      }

      //variable marker style
      elem = XMLDOMParser.getSubElement(
          XMLDOMParser.getSubElement(adv, "VariableMarkerStyle"), "Buckets");
      if (elem != null)
      {
        return new VariableMarkerStyle(doc);
      }

      //variable pie style
      elem = XMLDOMParser.getSubElement(
          XMLDOMParser.getSubElement(adv, "VariablePieChartStyle"), "Buckets");
      if (elem != null)
      {
        return new VariablePieChartStyle(doc);
      }

      //pie style
      elem = XMLDOMParser.getSubElement(adv, "PieChartStyle");
      if (elem != null)
      {
        return new PieChartStyle(doc);
      }

      //dot density style
      elem = XMLDOMParser.getSubElement(adv, "DotDensityStyle");
      if (elem != null)
      {
        return new DotDensityStyle(doc);
      }

      //collection style
      elem = XMLDOMParser.getSubElement(adv, "CollectionStyle");
      if (elem != null)
      {
        return new CollectionStyle(doc);
      }

      //bar chart style
      elem = XMLDOMParser.getSubElement(adv, "BarChartStyle");
      if (elem != null)
      {
        return new BarChartStyle(doc);
      }

      //heat map style
      elem = XMLDOMParser.getSubElement(adv, "HeatMapStyle");
      if (elem == null)
        return null;

      return new HeatMapStyle(doc);
    } catch (Exception ex)
    {
      throw new DataException("cannot create advanced style: " + ex.getMessage(), ex);
    }
  }

  public static String[] getStyleNames(Document doc)
      throws DataException
  {
    Node adv = XMLDOMParser.getSubElement(doc, "AdvancedStyle");
    if (adv == null)
    {
      System.err.println("Invalid advanced style definition.");
      return null;
    }

    String[] styleNames = null; //style names array
    int nBuckets = 0; //number of buckets

    try
    {
      //bucket style, including equal ranged bucket style
      Node elem =
          XMLDOMParser.getSubElement(
          XMLDOMParser.getSubElement(adv, "BucketStyle"), "Buckets");
      if (elem != null)
      {
        boolean equalranged = false; //indicates if it's equal ranged bucket style
        NodeList nl = elem.getChildNodes();
        Node aNode = null;

        if (nl != null)
          nBuckets = nl.getLength();

        if (nBuckets == 0)
        {
          equalranged = true;
          nBuckets = Integer.parseInt(XMLDOMParser.getAttribute(elem,
              "nbuckets"));
        }

        if (equalranged) //equalranged bucket
        {
          System.out.println("equal ranged buckets");
          String stylenames = XMLDOMParser.getAttribute(elem, "styles");
          if (stylenames != null && stylenames.length() > 5)
          {
            ArrayList al = Util.splitBy(stylenames, ",");
            styleNames = (String[])al.toArray(new String[al.size()]);
          }
          return styleNames;
        } else //not equalranged bucket
        {
          //for each bucket
          styleNames = new String[nBuckets];
          for (int i = 0; i < nBuckets; i++)
          {
            styleNames[i] = "";
            Node e = nl.item(i);
            if (e.getNodeName().equalsIgnoreCase("RangedBucket"))
            {
              String stystr = XMLDOMParser.getAttribute(e, "style");
              if (stystr == null || stystr.length() <= 0)
                styleNames[i] = ""; //null style
              else
                styleNames[i] = stystr; //not null style
            }
            else if (e.getNodeName().equalsIgnoreCase("CollectionBucket"))
            {
              String stystr = XMLDOMParser.getAttribute(e, "style");
              if (stystr == null || stystr.length() <= 0)
                styleNames[i] = ""; //null style
              else
                styleNames[i] = stystr; //not null style
            }
          }
          return styleNames;
        }
      }

      //Marker style
      elem = XMLDOMParser.getSubElement(adv, "VariableMarkerStyle");
      if (elem == null)
        return null;
      else //variable maker style, with only one base style, no bucket style
      {
        styleNames = new String[1];
        styleNames[0] = XMLDOMParser.getAttribute(elem, "basemarker");
        return styleNames;
      }
    } catch (Exception ex)
    {
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * create dynamic styles, which may depend on other dynamic styles.
   * The basic styles (color, line, marker, etc.) are processed first, then
   * the advanced styles are processed.
   * Note that we assume that no circular dependency in the specified hashtable
   *
   * @param ht container of dynamic styles; the name of the style is the hashtable bucket key
   * @param dsrc name of the data source
   * @param vc Vis context that contains dynamic styles
   */
  public static void createDynamicStyles(Hashtable ht, String dsrc,
      VisContext vc)
  {
    if (ht == null || ht.size() == 0)
    {
      return;
    }

    //first pass: resolve all basic styles.
    /*
     * LINE and AREA styles are resolved after the other basic styles
     * as they may depend on other styles
     */
    Vector lineDefs = new Vector();
    Vector areaDefs = new Vector();
    Enumeration enumer = ht.keys();
    while (enumer.hasMoreElements())
    {
      String name = (String)enumer.nextElement();
      String def = (String)ht.get(name);

      //ignore advanced styles
      if (def.indexOf("<AdvancedStyle") > 0)
      {
        continue;
      }
      
      String type = getSimpleStyleTypeFromXML(def);
      if (type == null)
      {
        //ignore unsupported styles
        continue;
      }

      if (type.equals("LINE"))
      {
        lineDefs.add(name);
        lineDefs.add(def);
      }
      else if (type.equals("AREA"))
      {
        areaDefs.add(name);
        areaDefs.add(def);
      }
      else
      {
        try
        {
          Style st = createStyle(def, dsrc, vc);
          if (st != null)
          {
            st.getModel().setName(name);
            vc.addDynamicStyle(name, st);
          }
        }
        catch(Exception e)
        {
          log.log(Level.WARNING, e.getMessage(), e);
        }
      }
    }

    //resolve line styles
    if (lineDefs.size() > 0)
    {
      for (int i=0; i < lineDefs.size(); i+=2)
      {
        String lname = (String)lineDefs.get(i);
        String ldef = (String)lineDefs.get(i+1);
        try
        {
          Style st = createStyle(ldef, dsrc, vc);
          if (st != null)
          {
            st.getModel().setName(lname);
            vc.addDynamicStyle(lname, st);
          }
        }
        catch (Exception e)
        {
          log.log(Level.WARNING, e.getMessage(), e);
        }
      }
    }

    //resolve area styles
    if (areaDefs.size() > 0)
    {
      for (int i = 0; i < areaDefs.size(); i += 2)
      {
        String aname = (String) areaDefs.get(i);
        String adef = (String) areaDefs.get(i + 1);
        try
        {
          Style st = createStyle(adef, dsrc, vc);
          if (st != null)
          {
            st.getModel().setName(aname);
            vc.addDynamicStyle(aname, st);
          }
        }
        catch (Exception e)
        {
          log.log(Level.WARNING, e.getMessage(), e);
        }
      }
    }

    //second pass: advanced styles
    Enumeration enumer1 = ht.keys();
    while (enumer1.hasMoreElements())
    {
      String name = (String)enumer1.nextElement();
      String def = (String)ht.get(name);
      if(def.indexOf("<AdvancedStyle") < 0)
        continue;

      try
      {
        Style st = createStyle(def, dsrc, vc);
        if (st != null)
        {
          st.getModel().setName(name);
          vc.addDynamicStyle(name, st);
        }
      }
      catch (Exception e)
      {
        log.log(Level.WARNING, e.getMessage(), e);
      }
    }
  }

  /**
   * create a style based on the supplied style definition
   * Note that the <code>vc</code> supplies the dynamic styles used to
   * resolve dependent styles. It can be null.
   */
  public static Style createStyle(String styleDef, String dsrc, VisContext vc)
    throws StyleException, OMSException
  {
    int stytype = StyleUtils.getStyleTypeFromXML(styleDef);
    Style st = null;
    StyleCache scache = DSManager.getStyleCache(dsrc);
    Hashtable dns = vc == null ? null : vc.getDynamicStyles();

    //type 9: advanced style
    if (stytype == 9)
    {
      try
      {
        Document advdoc = XMLDOMParser.parseToDoc(styleDef);
        st = createAdvancedStyle(advdoc, scache, dns);
      }
      catch(Exception e)
      {
        throw new StyleException("cannot create dynamic Advanced style.", e);
      }
    }
    else
    {
      int idx = styleDef.indexOf("<image_marker");
      if(idx>0)
      {
        st = createImageMarkerStyle(styleDef, idx);
      }
      else
      {
        //check if the description contains an image_area
        idx = styleDef.indexOf("<image_area");
        if (idx > 0)
        {
          st = createImageAreaStyle(styleDef, idx);
        }
        else
        {
          st = createStyleFromXML(styleDef);
        }
      }
      
      if (st != null)
      {
        st.resolveStyles(scache, dns);
      }
    }

    return st;
  }

  /**
   * create a style from a style descrption that contains image marker
   * definition
   */
  public static Style createImageMarkerStyle(String styleDef, int idx)
    throws StyleException
  {
    //try to get the styleURL. image data will be retrieved from the URL
    String imgUrl = null;
    XMLDOMParser parser = new XMLDOMParser();
    if(parser.parse(styleDef))
    {
      imgUrl = parser.getAttribute("image_marker", "url");
      if(imgUrl==null||imgUrl.trim().length()==0)
        return null;
    }

    //now read the image data
    try
    {
      URL url = new URL(imgUrl);
      byte[] pixels = Util.readBinaryFromURL(url);

      return new StyleMarker(0, pixels, styleDef);
    }
    catch(Exception exc)
    {
      throw new StyleException("Exception creating URL image marker style", 
          exc);
    }
  }

  /**
   * create a style from a style description that contains image area
   * definition
   */
  public static Style createImageAreaStyle(String styleDef, int idx)
    throws StyleException
  {
    idx = styleDef.indexOf("url=\"", idx);
    int edx = styleDef.indexOf("\"", idx+5);
    if(idx<0||edx<0)
      return null;
    String imgUrl = styleDef.substring(idx+5, edx);
    try
    {
      byte[] img = Util.readBinaryFromURL(imgUrl);
      if(img==null)
      {
        throw new StyleException("cannot load area pattern image from: "+imgUrl);
      }
      
      return new StyleArea(styleDef, img);
    }
    catch(Exception exc)
    {
      throw new StyleException("cannot create image area style", exc);
    }
  }

  /**
   * Create a style object from the StyleRowData object
   * @param sty StyleRowData object.
   * @param dsrc Data source name to which the style belong
   * @param vc VisContext to which the style belong
   * @return currently always null.
   */
    public static Style createStyle(StyleRowData sty, String dsrc, VisContext vc) {
        return null;
    }

    public static Style createStyleObject(int styType,
            String svgDef,
            byte[] imageData) throws OMSException {
        try {
            switch (styType) {
                case 9: {
                    return createAdvancedStyle(XMLDOMParser.parseToDoc(svgDef));
                }
                case 1:
                    return new StyleColor(svgDef);
                case 3:
                    return new StyleLine(svgDef);
                case 2:
                    Style ms = null;
                    if (imageData == null) {
                        ms = new StyleMarker(svgDef);
                    } else {
                        ms = new StyleMarker(0, imageData, svgDef);
                    }

                    return ms;
                case 5:
                    return new StyleText(svgDef);
                case 4:
                    return new StyleArea(svgDef, imageData);
                default:
                    return null;

            }
        } catch (Exception ex) {
            throw new OMSException("cannot create style of type " + styType, ex);
        }
    }
}
