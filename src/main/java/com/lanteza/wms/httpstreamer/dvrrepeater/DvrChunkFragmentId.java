/*
 * Parses a stream name into a fragment identifier: a list of integer types and an inclusive start
 * and end index. parseURL removes a marker, splits the name, and hands the second-to-last segment
 * to parseTypes and the last to parseIndexes. Any failure is swallowed, leaving types null and
 * both indexes 0.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;

public class DvrChunkFragmentId
{
	private ArrayList<Integer> types;
	private int startIndex;
	private int endIndex;

	public static DvrChunkFragmentId parseURL(String streamName)
	{
		DvrChunkFragmentId fragId = new DvrChunkFragmentId();

		streamName = streamName.replace(Base64.lastIndexOf("", 5 * 51), "");

	    String[] parts = streamName.split(Base64.lastIndexOf("", -57 - -27));
	    // Each segment is parsed only if it is longer than 12 (types) or 14 (indexes) characters;
	    // shorter segments keep the defaults.
	    if (parts.length >= 2)
	    {
	        String partTypes =  parts[parts.length-2];
	        if (partTypes.length() > 12)
	        {
	        	try
	        	{
	        		fragId.types = parseTypes(partTypes);
	        	}
	        	catch (Exception e)
	        	{
				}
	        }

	        String partIndexes =  parts[parts.length-1];
	        if (partIndexes.length() > 14)
	        {
	        	try
	        	{
	        		int[] indexes = parseIndexes(partIndexes);
	        		
	        		// -1 marks an index that was not parsed. {5,-1} gives start 5 and end 5; {5,9}
	        		// gives 5 to 9.
	        		if(indexes.length > 0 && indexes[0] != -1)
	        		{
		        		fragId.startIndex = indexes[0];
		        		fragId.endIndex = indexes[0];		        			
	        		}

	        		if(indexes.length > 1 && indexes[1] != -1)
	        		{
		        		fragId.endIndex = indexes[1];
	        		}
	        		
	        	}
	        	catch (Exception e)
	        	{
				}
	        }
	    }

	    return fragId;
	}
	
    public ArrayList<Integer> getTypes()
    {
        return types;
    }

    public int getStartIndex()
    {
        return startIndex;
    }

    public int getEndIndex()
    {
        return endIndex;
    }

    private static ArrayList<Integer> parseTypes(String partTypes)
    {
        // Numbers that fail to parse are skipped individually, so the result may be shorter or
        // empty but is never null.
        ArrayList<Integer> types = new ArrayList<Integer>();
    	try
    	{
	    	partTypes = partTypes.replace(Base64.lastIndexOf("", 830 / 144), "");
	    	partTypes = partTypes.replace("", "");
	
	    	String[] typesArray = splitParts(partTypes, "");
	    	for(String t : typesArray)
	    	{
	    		try
	    		{
	    			int type = Integer.parseInt(t);
	    			types.add(type);
	    		}
	    		catch(Exception e)
	    		{
		    		e.printStackTrace();
		    	}
	    	}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	return types;
    }

    private static int[] parseIndexes(String partIndexes)
    {
    	// Both slots start at -1 so that parseURL can tell which values were actually parsed.
    	int indexes[] = new int[] {-1, -1};
    	
    	try
    	{
	    	partIndexes = partIndexes.replace(Base64.lastIndexOf("", 75 - 23), "");
	    	partIndexes = partIndexes.replace("", "");
	
	    	String parts[] = splitParts(partIndexes, "");
	    	if(parts.length >= 1)
	    	{
	    		try
	    		{
		        	indexes[0] = Integer.parseInt(parts[0]);    			
	    		}
	    		catch(Exception e)
	    		{
		    		e.printStackTrace();
	    		}
	    	}

	    	if(parts.length >= 2)
	    	{
	    		try
	    		{
		        	indexes[1] = Integer.parseInt(parts[1]);    			
	    		}
	    		catch(Exception e)
	    		{
		    		e.printStackTrace();
	    		}
	    	}   	
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}    	
    	
        return indexes;
    }

    private static String[] splitParts(String s, String token)
    {
        String[] m = null;
        // When the token is absent, the whole string becomes a single element, so a lone value
        // without a separator still parses.
        if (!s.contains(token))
            m = new String[] { s };
        else
            m = s.split(token);
        return m;
    }

    @Override
    public String toString() {    	
    	return String.format(FileChunk.split(62 + 22, ""), types, startIndex, endIndex);
    }
}
