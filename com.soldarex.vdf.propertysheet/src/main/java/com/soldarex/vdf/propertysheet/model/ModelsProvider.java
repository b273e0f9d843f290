/*
 * Supplies the designer with the one model file this bundle ships, registered as an OSGi
 * declarative services component. The bundle-relative path model/vdf.model is resolved to a URL. A
 * lookup failure is reported as a CoreException rather than an IOException, and no auxiliary path
 * is offered.
 */
package com.soldarex.vdf.propertysheet.model;

import com.soldarex.uidesigner.rcp.common.utils.ResourceUtils;
import com.soldarex.uidesigner.rcp.component.IModelsProvider;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.osgi.service.component.annotations.Component;

/**
 * Provides the model file URLs.
 */
@Component
public class ModelsProvider implements IModelsProvider {

    @Override
    public List<URL> getModelFiles() throws CoreException {
        try {
            // The path is relative to this bundle, so the file has to be packaged inside it.
            final URL url = ResourceUtils.getBundleURL(Activator.getContext().getBundle(), "model/vdf.model");
            // A single-element immutable list, so callers cannot add further model files to it.
            return Collections.singletonList(url);
        } catch (IOException ex) {
            // Wraps the IOException with ERROR severity and this bundle's symbolic name as the
            // plugin id, keeping the cause for the error log.
            throw new CoreException(new Status(Status.ERROR, Activator.getContext().getBundle().getSymbolicName(),
                    "Could not find model file", ex));
        }
    }

    @Override
    public URL getAuxPath() throws CoreException {
        // Callers receive null here, so they must handle the case where there is no auxiliary
        // path.
        return null;
    }
}
