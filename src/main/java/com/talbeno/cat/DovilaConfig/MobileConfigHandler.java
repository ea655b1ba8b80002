/*
 * SAX handler that keeps only the mobile element whose model attribute equals Build.MODEL and
 * fills a MobileConfig from the text of its child elements. It separately records the version
 * element's version attribute and the immediate element's text. Callers must enable namespace
 * awareness, as DovilaConfig does, because matching uses localName. Text is collected in
 * characters, reset at each element start and consumed at the end of a recognised element, while
 * three flags say which kind of element is open. After parsing, getConfig is null when no block
 * matched, and getVersion is null when no version element carried the attribute.
 */
package com.talbeno.cat.DovilaConfig;

import android.os.Build;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MobileConfigHandler extends DefaultHandler
{
    private static final String TAG = "MobileCfgHandler";

    /**
     * Stays null until the first matching mobile element starts; endElement writes into it only
     * while it is non-null.
     */
    private MobileConfig config;
    private String version;
    /**
     * Character data gathered since the most recent start tag, so for mixed content only the text
     * after the last nested start tag is kept.
     */
    private String text = "";
    /**
     * True from a matching mobile start tag until its end tag; unmatched mobile blocks never set
     * it, so their children are ignored.
     */
    private boolean inMobileBlock = false;
    private boolean inVersionBlock = false;
    /**
     * True while inside an immediate element, whether or not it sits in the matched mobile block.
     */
    private boolean inImmediateBlock = false;

    public String getVersion()
    {
        return version;
    }

    public MobileConfig getConfig()
    {
        return config;
    }

    /**
     * Chunks are appended without trimming, so whitespace or line breaks inside an element become
     * part of the stored value.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        super.characters(ch, start, length);
        if (config != null)
        {
            // Chunks are appended, so text split across several characters callbacks is kept
            // whole. Text seen before any matching mobile element is dropped.
            this.text = this.text + new String(ch, start, length);
        }
    }

    /**
     * Nothing is finalised here; callers read the results through the getters after parse returns.
     */
    @Override
    public void endDocument()
    {
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        super.endElement(uri, localName, qName);

        // Names are compared case-sensitively with localName. An unlisted name, including model,
        // leaves text for the next start tag to clear. The mobile end tag only clears the flag and
        // keeps config, so getConfig still returns it after parsing.
        if (inMobileBlock)
        {
            // Each captured value is cleared after use and at each element start. If several
            // mobile blocks match, the last one replaces config.
            if (config != null && "factory".equals(localName))
            {
                config.setFactory(text);
                text = "";
            }
            else if (config != null && "MinAmplitude".equals(localName))
            {
                config.setMinAmplitude(text);
                text = "";
            }
            else if (config != null && "PCMBuffer".equals(localName))
            {
                config.setPcmBuffer(text);
                text = "";
            }
            else if (config != null && "SampleRate".equals(localName))
            {
                config.setSampleRate(text);
                text = "";
            }
            else if (config != null && "ResponseDelayFir".equals(localName))
            {
                config.setResponseDelayFir(text);
                text = "";
            }
            else if (config != null && "Timeout".equals(localName))
            {
                config.setTimeout(text);
                text = "";
            }
            else if (config != null && "PlayDelay".equals(localName))
            {
                config.setPlayDelay(text);
                text = "";
            }
            else if (config != null && "InitTrackArgs".equals(localName))
            {
                config.setInitTrackArgs(text);
                text = "";
            }
            else if (config != null && "_support_3675_only".equals(localName))
            {
                config.setSupport3675Only(text);
                text = "";
            }
            else if (config != null && "MaxAmplitude".equals(localName))
            {
                config.setMaxAmplitude(text);
                text = "";
            }
            else if (config != null && "ResponseDelay".equals(localName))
            {
                config.setResponseDelay(text);
                text = "";
            }
            else if (config != null && "ResponsePreLength".equals(localName))
            {
                config.setResponsePreLength(text);
                text = "";
            }
            else if (config != null && "PreLength".equals(localName))
            {
                config.setPreLength(text);
                text = "";
            }
            else if (config != null && "EndLength".equals(localName))
            {
                config.setEndLength(text);
                text = "";
            }
            else if (config != null && "mobile".equals(localName))
                inMobileBlock = false;
        }

        // The value was taken from the attribute at the start tag, so the end tag only clears the
        // flag.
        if (inVersionBlock && "version".equals(localName))
            inVersionBlock = false;

        // Handled outside the mobile check, so an immediate element anywhere after a matching
        // block has started is applied to config; before any match its text is dropped.
        if (inImmediateBlock && "immediate".equals(localName))
        {
            if (config != null)
                config.setImmediate(text);
            text="";
            inImmediateBlock = false;
        }
    }

    @Override
    public void startDocument() throws SAXException
    {
        super.startDocument();
    }

    /**
     * Resets text at every start tag, then opens a block for each recognised name. Build.MODEL is
     * read each time and compared exactly with the model attribute; a missing attribute gives null
     * and never matches. A version element takes its value from its version attribute, not from
     * its text.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException
    {
        super.startElement(uri, localName, qName, attributes);
        text = "";

        String model = Build.MODEL;

        // 只读取与当前机型匹配的mobile配置
        if ("mobile".equals(localName) && model.equals(attributes.getValue("model")))
        {
            config = new MobileConfig();
            config.setModel(attributes.getValue("model"));
            inMobileBlock = true;
        }

        if ("version".equals(localName))
        {
            version = attributes.getValue("version");
            inVersionBlock = true;
        }

        if ("immediate".equals(localName))
        {
            inImmediateBlock = true;
        }
    }
}
