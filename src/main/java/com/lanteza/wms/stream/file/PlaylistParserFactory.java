/*
 * Creates a PlaylistParser by loading the named class by reflection and calling its no-argument
 * constructor. When the class can't be loaded, instantiated or cast, it logs the error and returns
 * null, so callers must check for null.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlaylistParserFactory
{
    public static PlaylistParser getInstance(String className)
    {
    	PlaylistParser ret = null;
    	
        try
        {
            // Class.forName throws instead of returning null, so a missing class reaches the catch
            // block.
            Class< ? > mrClass = Class.forName(className);
            if (mrClass == null)
                WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.lastIndexOf("", -60 - -9) + className);
            else
            {
                // A class that is not a PlaylistParser fails here with ClassCastException, which
                // is also caught below.
                ret = (PlaylistParser) mrClass.newInstance();
                if (ret == null)
                    WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(FileChunk.split(851 / 217, "") + className);
            }
        } 
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(FileChunk.split(1016 / 203, "") + className + Base64.lastIndexOf("", 36 - 4) + e.toString());
            e.printStackTrace();
        }

        return ret;
    }
}
