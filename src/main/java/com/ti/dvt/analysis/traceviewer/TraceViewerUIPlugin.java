package com.ti.dvt.analysis.traceviewer;

import com.ti.dvt.core.Activator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class TraceViewerUIPlugin extends AbstractUIPlugin {

    // The plug-in ID
    public static final String PLUGIN_ID = "com.ti.dvt.analysis.traceviewer";

    // The shared instance
    private static TraceViewerUIPlugin uiPlugin;

    /**
     * The constructor
     */
    public TraceViewerUIPlugin() throws Exception
    {
        Activator.getDefault();
        uiPlugin = this;

        // Obtain the TraceViewerManager singleton
        TraceViewerManager.instance = TraceViewerManager.getDefault();
    }

    @Override
    public void start(BundleContext context) throws Exception
    {
        super.start(context);
    }

    @Override
    public void stop(BundleContext context) throws Exception
    {
        super.stop(context);

        uiPlugin = null;

        TraceViewerManager.instance = null;
    }

    /**
     * Returns the shared instance
     *
     * @return the shared instance
     */
    public static TraceViewerUIPlugin getDefault()
    {
        return uiPlugin;
    }

    /**
     * Returns an image descriptor for the image file at the given
     * plug-in relative path
     *
     * @param path the path
     * @return the image descriptor
     */
    public static ImageDescriptor getImageDescriptor(String path)
    {
        return imageDescriptorFromPlugin(PLUGIN_ID, path);
    }
}
