package oracle.sdovis;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.logging.Logger;

import oracle.mapviewer.share.OMSException;
import oracle.mapviewer.share.style.TruetypeFont;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.style.Style;
import oracle.sdovis.stylex.VariableMarkerStyle;

/**
 * StyleCache caches styles defined in a data source so that all dependent
 * objects (like character marker style which depends a TTFont) can look up from
 * here.
 *
 */
public class StyleCache implements VisConstants, Serializable
{
  private static final Logger log =
    LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);  
  /**
   * the name of the data source to which this cache belongs. May be null.
   */
  protected String dsName;

  protected Hashtable styles;
  
  protected int      maxSize;

  protected Hashtable ttFonts;

  /**
   * the StyleStore for the data source, if any.
   */
  protected StyleStore styleStore;
  
  protected Hashtable editedStyles = new Hashtable();
  
  /**
   * Constructor for StyleCache.
  *
   * @param ds name of the data source that owns this style cache.
   * 
   * @param maxsize the maximum number of styles this cache instance can cache.
   * If the value is 0 or negative, the default value 200 is used. 
   */
  public StyleCache(String ds, int maxsize)
    throws OMSException
  {
    this.dsName = ds == null ? null : ds.toUpperCase();
    styles = new Hashtable();    
    this.maxSize = maxsize <= 0 ? 200 : maxsize;
    addBuiltInStyles(); 
    ttFonts = new Hashtable();
  }

  protected void addBuiltInStyles()
    throws OMSException
  { 
    if (styles == null)
      styles = new Hashtable();
    
    put(BuiltinStyles.highlightColorStyleName,
        BuiltinStyles.highlightColorStyle);
    
    put(BuiltinStyles.invisibleColorStyleName,
        BuiltinStyles.invisibleColorStyle);
    
    put(BuiltinStyles.blackLineStyleName,
        BuiltinStyles.blackLineStyle);
    
    put(BuiltinStyles.circleMarkerStyleName,
        BuiltinStyles.circleMarkerStyle);
    
    /*
     * try to create a point cluster style. if it fails for some reason,
     * continue anyway... 
     */
    try
    {
      VariableMarkerStyle pcStyle = BuiltinStyles.getPointClusterStyle();
      pcStyle.resolveStyles(this, null);
      put(BuiltinStyles.pointClusterStyleName, pcStyle);
    }
    catch(DataException e)
    {
    }
  }
  
  /**
   * get the name of the data source
   */
  public String getDataSourceName()
  {
    return dsName;
  }
  
  /**
   * attach a style store to this cache. Cache uses style store to load styles
   * that are not found in the cache
   */
  public void setStyleStore(StyleStore ss)
  {
    styleStore = ss;
  }

  /**
   * get the style store attached to this cache; null is returned if none is set
   */
  public StyleStore getStyleStore()
  {
    return styleStore;
  }
  
  public Style get(String styName)
  {
    if (styName == null)
      return null;
    
    styName = styName.toUpperCase();
    
    //check edited styles first
    if (editedStyles.size() > 0)
    {
      Style st = (Style)editedStyles.get(styName);
      if (st != null)
      {
        return st;
      }
    }

    Object obj = styles.get(styName);
    if (obj != null)
    {
      CacheEntry ce = (CacheEntry)obj;
      ce.mark();
      return ce.sty;
    }
    
    //try to load it from style store
    Style sty = null;
    try
    {
      synchronized (this)
      {
        if (styleStore != null)
          sty = styleStore.getStyleObject(styName);
      }

      if (sty == null)
        return null;

      put(styName, sty);        
      return sty;
    }
    catch (DataException e)
    {
      log.severe("[datasource:" + dsName + "] cannot load style " + styName);
      return null;
    }
  }

  public TruetypeFont getFont(String fntName)
  {
    if (fntName == null)
      return null;

    fntName = fntName.toUpperCase();
    Object obj = ttFonts.get(fntName);
    if (obj != null)
    {
      return (TruetypeFont)obj;
    }
    else
    {
      //try to load it from style store
      TruetypeFont ttf = null;
      try
      {
        synchronized (this)
        {
          if (styleStore != null)
            ttf = styleStore.getTTFont(fntName);
        }

        if (ttf == null)
          return null;

        putFont(fntName, ttf);
        return ttf;
      }
      catch (DataException e)
      {
        log.severe("[datasource:" + dsName + "] cannot load tt-font " + fntName);
        return null;
      }
    }

  }

  public void put(String styName, Style sty)
  {
    if (styles.size() > maxSize)
      purge();

    CacheEntry ce = new CacheEntry(sty);
    styles.put(styName.toUpperCase(), ce);
  }

  public void putFont(String fntName, TruetypeFont font)
  {
    ttFonts.put(fntName.toUpperCase(), font);
  }

  public Hashtable getAllStyles()
  {
    return styles;
  }

  public Hashtable getAllFonts()
  {
    return ttFonts;
  }

  public void remove(String styName)
  {
    if(styName!=null)
    {
      styName = styName.toUpperCase();      
    }
    
    styles.remove(styName);
  }

  public void removeFont(String fntName)
  {
    //font keys are stored in upper case
    if(fntName!=null)
    {
      fntName = fntName.toUpperCase();
    }

    ttFonts.remove(fntName);
  }

  public void removeAll()
    throws OMSException
  {
    styles.clear();
    ttFonts.clear();
    
    addBuiltInStyles();
  }

  public void removeAllFonts()
  {
    ttFonts.clear();
  }

  /**
   * Called when the cache grows beyond its maximum size; currently no
   * entries are evicted.
   */
  private void purge()
  {
  }

  static class CacheEntry
  {
    Style sty;
    
    long lastUsed;
    
    public CacheEntry(Style _sty)
    {
      sty = _sty;
      lastUsed = System.currentTimeMillis();
    }
    
    public void mark()
    {
      lastUsed = System.currentTimeMillis();
    }
  }
  
  /**
   * put the specified style into the edited styles list cache. 
   * if an existing style is already present in the list, e.g the 
   * style has already been edited, the previous instance is replaced.
   */
  public boolean addStyleToEditedList(String name, Style sty)
  {
    if(name==null||sty==null) return false;
    editedStyles.put(name.toUpperCase(), sty);
    
    return true;
  }
  
  /**
   * remove the specified style from the edited styles list cache.
   */
  public boolean removeStyleFromEditedList(String name)
  {
    if(name==null) return false;
    
    editedStyles.remove(name.toUpperCase());
    
    return true;
  }
  
  /**
   * remove all styles in the edited styles list.
   */
  public void clearStyleEditedList()
  {
    editedStyles.clear();
  }
}
