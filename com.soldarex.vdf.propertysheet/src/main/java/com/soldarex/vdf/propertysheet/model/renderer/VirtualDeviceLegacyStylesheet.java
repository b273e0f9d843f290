/*
 * Registers a stylesheet component that adds control-panel-legacy.css when the theme id is
 * "theme.legacy". setLogger receives a LoggerFactory and creates a logger named after this class.
 * getURL resolves the CSS file next to this class and, if that throws, logs the error and returns
 * null.
 */
package com.soldarex.vdf.propertysheet.model.renderer;

import com.soldarex.uidesigner.rcp.common.utils.ResourceUtils;

import java.net.URL;

import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.log.LoggerFactory;
import org.eclipse.fx.ui.services.theme.Stylesheet;
import org.eclipse.fx.ui.services.theme.Theme;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component
public class VirtualDeviceLegacyStylesheet implements Stylesheet {

  private Logger logger;

  @Override
  public boolean appliesToTheme(Theme t) {
    // The literal is on the left so that a null theme id gives false rather than an exception.
    return "theme.legacy".equals(t.getId());
  }

  /**
   * The unbind value "-" means no unbind method exists, so the logger set here stays in place.
   */
  @Reference(unbind = "-")
  public void setLogger(LoggerFactory loggerFactory) {
    logger = loggerFactory.createLogger(VirtualDeviceLegacyStylesheet.class.getName());
  }

  @Override
  public URL getURL(Theme t) {
    try {
      // The same file is returned whatever theme is passed in.
      return ResourceUtils.getURL(VirtualDeviceLegacyStylesheet.class, "control-panel-legacy.css");
    } catch (Exception ex) {
      // Failures during the lookup are logged and then reported to the caller only as a null URL.
      logger.error("Unable to load the Control Panel stylesheet", ex);
      return null;
    }
  }
}
