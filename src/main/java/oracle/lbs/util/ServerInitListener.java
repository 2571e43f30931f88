package oracle.lbs.util;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import oracle.lbs.mapserver.core.MapServerConfig;
import oracle.lbs.mapserver.core.RealWorker;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.DSManager;

/**
 * The web app's start and end: sets up the server config and the templates folder from the
 * context parameters saveImagesAt and templatesFolder (relative paths are taken inside the web app),
 * registers the container data sources that containerDataSources names (name=JNDI name, comma-separated),
 * and stops the multi-part request clean-up and closes the data sources when the context ends.
 */
public class ServerInitListener implements ServletContextListener {
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPVIEWER);

    private static volatile String templatesFolder = null;

    /** The folder of the JS-client template files, ending with a separator; null until started. */
    public static String getTemplatesFolder() {
        return templatesFolder;
    }

    public void contextInitialized(ServletContextEvent sce) {
        ServletContext ctx = sce.getServletContext();
        RealWorker.setConfig(new MapServerConfig(folder(ctx, "saveImagesAt")));
        templatesFolder = folder(ctx, "templatesFolder");
        log.info("Saved map images at " + RealWorker.getConfig().saveImagesAt + ", templates at " + templatesFolder);
        String sources = ctx.getInitParameter("containerDataSources");
        for (String ds : sources == null ? new String[0] : sources.split(",")) {
            String[] nameJndi = ds.split("=", 2);
            try {
                DSManager.registerContainerDS(nameJndi[0].trim(), nameJndi[1].trim());
            } catch (Exception e) {
                log.log(Level.SEVERE, "cannot register data source " + ds.trim(), e);
            }
        }
    }

    public void contextDestroyed(ServletContextEvent sce) {
        MPRequestAssembler.stopRequestRecycler();
        DSManager.closeAll();
    }

    private static String folder(ServletContext ctx, String param) {
        String value = ctx.getInitParameter(param);
        if (value == null || value.trim().isEmpty())
            return null;
        value = value.trim();
        if (!new File(value).isAbsolute() && ctx.getRealPath("/" + value) != null)
            value = ctx.getRealPath("/" + value);
        return value.endsWith(File.separator) ? value : value + File.separator;
    }
}
