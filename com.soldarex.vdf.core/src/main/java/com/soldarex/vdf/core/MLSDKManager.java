package com.soldarex.vdf.core;

import com.soldarex.vdf.core.utils.OSUtils;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/** Provides access to the ML SDK */
public class MLSDKManager
{

     private static IPath sdkPath;
	 private static String mldbExe;
	 
    
    /** returns path to mldb executable */
    public static String getMldbExe() throws MLException
    {
    	// Cached on first use; a later setSDKPath does not change an mldb path that was already
    	// resolved.
    	if (mldbExe == null) {
    		mldbExe = new Path(getMldbPath()).append(OSUtils.getExeName("mldb")).toOSString();
    	}
    	return mldbExe;
    }

    /** returns path to the directory containing the mldb executable */
    public static String getMldbPath() throws MLException
    {
        locateMLSDK();
        return sdkPath.append("tools/mldb").toOSString();
    }

    /** Get sdk install directory as an IPath instance */
    public static IPath getSDKPath() throws MLException
    {
    	locateMLSDK();
		return sdkPath;
    }
    
    public static void setSDKPath(String sdkPath_arg) {
    	// Overrides the MLSDK environment variable, but only for calls that have not yet cached a
    	// path.
    	sdkPath = new Path(sdkPath_arg);
    }

    /** Determines path to ML SDK from the MLSDK environment variable, if not set yet */
    private static void locateMLSDK() throws MLException
    {
    	if (sdkPath == null) {
	        String path = System.getenv("MLSDK");
	        if (path == null) {
	            // Thrown on every call while the variable is unset, since nothing is cached on
	            // failure.
	            throw new MLException("Please specify MLSDK environment variable to point to path of ML SDK.");
	        }
	        sdkPath = new Path(path);
    	}
    }
}
