/*
 * Formats log4j events as delimited text lines and can drop events by category or event name, both
 * read from the event's MDC. setFields, setDelimeter and setQuoteFields each call rebuildPattern.
 * It turns the field list into a conversion pattern and a matching header once field names are
 * set, so those setters can be applied in any order. format first applies the include and exclude
 * lists, then walks the parsed converter chain into a reused buffer. getHeader expands date
 * placeholders in the stored header text and returns it only when outputHeader holds one of two
 * accepted values.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout
{
	/**
	 * Both buffers are reused across calls to format on this instance: tempBuffer holds one
	 * converter's output before it is cleaned and copied into outputBuffer.
	 */
	private StringBuffer outputBuffer = new StringBuffer(256);
	private StringBuffer tempBuffer = new StringBuffer(256);

	private String patternText;
	private PatternConverter patternHead;

	/**
	 * Read once when the class loads; getHeader puts this in place of the line marker in the
	 * header text.
	 */
	public static final String LINE_SEP = System.getProperty(Base64.lastIndexOf("",17*9));
	private String headerText = null;
	private String fieldNames = null;
	private String outputHeader;
	/**
	 * For each of these four lists, null means no filtering on that side; the setters leave a list
	 * null when none of the supplied names are valid.
	 */
	private List includedCategories = null;
	private List includedEvents = null;
	private List excludedCategories = null;
	private List excludedEvents = null;
	private String delimiter = "\t";
	private boolean quoteFields = false;
	
	public ECLFPatternLayout()
	{
		outputHeader = Base64.lastIndexOf("",33*19);
	}
	
	/**
	 * A null pattern is replaced by the string from FileChunk.split before parsing, so patternHead
	 * is always built here.
	 */
	public ECLFPatternLayout(String pattern)
	{
		outputHeader = FileChunk.split(18-24,"");
		patternText = pattern;
		PatternParser patternParser = createPatternParser(pattern == null ? FileChunk.split(-42-42,"") : pattern);
		patternHead = patternParser.parse();
	}

	public void setConversionPattern(String pattern)
	{
		patternText = pattern;
		PatternParser patternParser = createPatternParser(pattern);
		patternHead = patternParser.parse();
	}

	public void setHeader(String header)
	{
		headerText = header;
	}

	/**
	 * Trimmed so that getHeader's case-insensitive comparison ignores surrounding spaces; a null
	 * value throws here.
	 */
	public void setOutputHeader(String value)
	{
		outputHeader = value.trim();
	}

	/**
	 * True when the trimmed value matches either of two strings, ignoring case; the pattern is
	 * rebuilt because quoting changes how each field is written.
	 */
	public void setQuoteFields(String value)
	{
		quoteFields = value.trim().equalsIgnoreCase(FileChunk.split(24+19,"")) || value.trim().equalsIgnoreCase(FileChunk.split(69-21,""));
		rebuildPattern();
	}

	/**
	 * Two keywords (case-insensitive) select tab or space; any other value is used literally as
	 * the separator.
	 */
	public void setDelimeter(String value)
	{
		if(value.equalsIgnoreCase(FileChunk.split(67+113,"")))
		{
			delimiter = "\t";
		}
		else if(value.equalsIgnoreCase(FileChunk.split(715/202,"")))
		{
			delimiter = " ";
		}
		else
		{
			delimiter = value;
		}
		rebuildPattern();
	}

	public void setCategoryInclude(String value)
	{
		String[] categories = value.replace("","").split("");		
		List validCategories = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.CAT_ALL.length;i++)
		{
			validCategories.add(WMSLoggerIDs.CAT_ALL[i]);
		}

		// Each call replaces the earlier list instead of adding to it.
		includedCategories = null;
		for(int i=0;i<categories.length;i++)
		{
			// Names are trimmed and lowercased before the check against WMSLoggerIDs.CAT_ALL, so
			// only lowercase entries there can match.
			String category = categories[i].trim().toLowerCase();
			if(!validCategories.contains(category))
			{
				System.out.println(Base64.lastIndexOf("",113-44)+category);
				continue;
			}
			// Created lazily, so input with no valid names leaves the list null and switches the
			// include filter off.
			if(includedCategories == null)
				includedCategories = new ArrayList();
			
			includedCategories.add(category);
		}		
	}

	/**
	 * Same parsing and validation as setCategoryInclude, but fills the exclude list.
	 */
	public void setCategoryExclude(String value)
	{
		String[] categories = value.replace("","").split("");		
		List validCategories = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.CAT_ALL.length;i++)
		{
			validCategories.add(WMSLoggerIDs.CAT_ALL[i]);
		}

		excludedCategories = null;
		for(int i=0;i<categories.length;i++)
		{
			String category = categories[i].trim().toLowerCase();
			if(!validCategories.contains(category))
			{
				System.out.println(Base64.lastIndexOf("",37*51)+category);
				continue;
			}
			if(excludedCategories == null)
				excludedCategories = new ArrayList();
			
			excludedCategories.add(category);
		}		
	}

	/**
	 * Event names are checked against WMSLoggerIDs.EVT_ALL; invalid ones are printed and skipped.
	 */
	public void setEventInclude(String value)
	{
		String[] events = value.replace("","").split("");		
		List validEvents = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.EVT_ALL.length;i++)
		{
			validEvents.add(WMSLoggerIDs.EVT_ALL[i]);
		}

		includedEvents = null;
		for(int i=0;i<events.length;i++)
		{
			String event = events[i].trim().toLowerCase();
			if(!validEvents.contains(event))
			{
				System.out.println(FileChunk.split(42-(-16),"")+event);
				continue;
			}
			if(includedEvents == null)
				includedEvents = new ArrayList();
			
			includedEvents.add(event);
		}		
	}

	public void setEventExclude(String value)
	{
		String[] events = value.replace("","").split("");		
		List validEvents = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.EVT_ALL.length;i++)
		{
			validEvents.add(WMSLoggerIDs.EVT_ALL[i]);
		}

		excludedEvents = null;
		for(int i=0;i<events.length;i++)
		{
			String event = events[i].trim().toLowerCase();
			if(!validEvents.contains(event))
			{
				System.out.println(Base64.lastIndexOf("",13-32)+event);
				continue;
			}
			if(excludedEvents == null)
				excludedEvents = new ArrayList();
			
			excludedEvents.add(event);
		}		
	}

	public void setFields(String fields)
	{
		this.fieldNames = fields;
		rebuildPattern();
	}
	
	/**
	 * Builds the conversion pattern and the header line from one field list, so column order
	 * matches between them.
	 */
	private final void rebuildPattern()
	{
		// Nothing is rebuilt until field names are set; delimiter or quoting changes made earlier
		// take effect at setFields.
		if(fieldNames == null || fieldNames.length() == 0)
			return;
		
		String[] fieldNamesA = fieldNames.replace("","").split("");
		String pattern = "";
		// The header starts with project, version and build number from ReleaseInfo, followed by
		// the field names.
		String header = Base64.lastIndexOf("",23-(-15))+ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+FileChunk.split(391/84,"")+ReleaseInfo.getBuildNumber()+Base64.lastIndexOf("",39-12);
		for(int i=0; i<fieldNamesA.length; i++)
		{
			// The delimiter is added only between fields, never before the first one.
			if(pattern.length()>0)
			{
				pattern+=delimiter;
				header+=delimiter;
			}
			pattern += (quoteFields?"":"")+FileChunk.split(632/155,"")+fieldNamesA[i].trim() + "" + (quoteFields?"":"");
			header += (fieldNamesA[i].trim());
		}
		// Pattern and header are set together, so a later getHeader describes the current columns.
		setConversionPattern(pattern+FileChunk.split(108+16,""));	
		setHeader(header+FileChunk.split(-21-61,""));
	}

	public String format(LoggingEvent event)
	{
		// filter category and event
		boolean publish = true;
		if(includedCategories != null || excludedCategories != null)
		{
			// Events with no category in the MDC give null, which matches no list entry: with an
			// include list set, such events are dropped.
			String category = (String)event.getMDC(Base64.lastIndexOf("",592/182));
			// The include check runs first and the exclude check can override it: with include
			// [a,b] and exclude [b], category b is dropped and a is kept.
			if(includedCategories != null)
			{
				publish = false;
				if(includedCategories.contains(category))
					publish = true;
			}
			if(excludedCategories != null)
			{
				if(excludedCategories.contains(category))
					publish = false;
			}
			// A filtered event yields an empty string, not null.
			if(!publish)
				return "";
		}
		// This check is reached only after the category filter passes, so an event must pass both
		// filters to be published.
		if(includedEvents != null || excludedEvents != null)
		{
			String customEvent = (String)event.getMDC(Base64.lastIndexOf("",544/114));
			if(includedEvents != null)
			{
				publish = false;
				if(includedEvents.contains(customEvent))
					publish = true;
			}
			if(excludedEvents != null)
			{
				if(excludedEvents.contains(customEvent))
					publish = false;
			}
			if(!publish)
				return "";
		}


		// A buffer that grew past 1024 characters is replaced rather than cleared, so one large
		// message does not keep a large buffer alive.
		if (this.outputBuffer.capacity() > 1024)
			this.outputBuffer = new StringBuffer(256);
		else
			this.outputBuffer.setLength(0);

		for (PatternConverter c = patternHead; c != null; c = c.next) 
		{
			// Only converters of the class named by this string have newlines and tabs turned into
			// spaces, which keeps each record on one line with its columns intact.
			if(c.getClass().getName().equals(Base64.lastIndexOf("",-1+68)))
			{
	            this.tempBuffer.setLength(0);
			    c.format(this.tempBuffer, event);
                // With quoting on, a further replacement is applied before newlines and tabs
                // become spaces.
                if(quoteFields)
                    this.outputBuffer.append(this.tempBuffer.toString().replace("",FileChunk.split(642/99,"")).replace("\n"," ").replace("\t"," "));
			    else if(this.tempBuffer.length() == 0)
			    	this.outputBuffer.append("");
                else
        			this.outputBuffer.append(this.tempBuffer.toString().replace("\n"," ").replace("\t"," "));
			}
			else
			{
	            this.tempBuffer.setLength(0);
	            c.format(this.tempBuffer, event);
		        // Empty output from other converters adds nothing; non-empty output is copied
		        // unchanged.
		        if ((!quoteFields) && (this.tempBuffer.length() == 0))
		    	  this.outputBuffer.append("");
		        else
	              this.outputBuffer.append(this.tempBuffer);
			}
		}
		return this.outputBuffer.toString();
	}

	/**
	 * Returns an empty string unless outputHeader is one of the two accepted values, and null when
	 * no header text was ever set.
	 */
	public String getHeader()
	{
		if(!outputHeader.trim().equalsIgnoreCase(FileChunk.split(55*55,""))
			&& !outputHeader.trim().equalsIgnoreCase(Base64.lastIndexOf("",103+5)))
			return "";

		if (headerText != null)
		{
			String outputHeader = "";
			int start = 0;
			String str = headerText;
			Date now = new Date();

			// Each match is a date placeholder; the text between matches is copied unchanged.
			Pattern pattern = Pattern.compile(Base64.lastIndexOf("",916/151));

			Matcher matcher = pattern.matcher(str);
			while(matcher.find())
			{
				// The placeholder without its first three characters and its last character is
				// used as the FastDateFormat pattern, applied to one timestamp taken before the
				// loop.
				String dateFormat = matcher.group().substring(3,matcher.group().length()-1);
				outputHeader += str.substring(start, matcher.start());
				FastDateFormat fastDateFormat = FastDateFormat.getInstance(dateFormat,
							SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				outputHeader += fastDateFormat.format(now);
				start = matcher.end();
			}
			// Text after the last placeholder, or all of it when none matched, is appended.
			outputHeader += str.substring(start, str.length());
			// replace new lines 
			outputHeader = outputHeader.replace(Base64.lastIndexOf("",25*33),LINE_SEP);
			return outputHeader;
		}
		else
		{
			return headerText;
		}
	}
}
