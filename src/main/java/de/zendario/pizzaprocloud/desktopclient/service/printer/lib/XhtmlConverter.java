/*
 * Turns an HTML fragment into one XHTML document string. jsoup first rebuilds the fragment as a
 * full html/head/body document in XML syntax. An XML declaration and an inline DTD, holding entity
 * declarations loaded from a classpath resource, are then placed in front. Bare html and style
 * tags get namespace and type attributes. Last, a style block found after the body start is moved
 * into the head.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer.lib;

import java.io.IOException;
import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

@Slf4j
public class XhtmlConverter {

    static final String DEFAULT_CHARSET = "UTF-8";

    public static String getXhtmlText(String htmlText) throws IOException {
        // The order matters: the style move looks for the type attribute that wrapperXmlEntities
        // adds to bare style tags.
        return replaceStyleFromBodyToHead(wrapperXmlEntities(htmlText));
    }

    /*
    Moves the style block from the body into the head.
     */
    private static String replaceStyleFromBodyToHead(String xhtmlFile)
    {
        int styleStart = xhtmlFile.indexOf("<style type=\"text/css\"");
        int bodyStart = xhtmlFile.indexOf("<body>");
        if (bodyStart < 0) {
            throw new IndexOutOfBoundsException("Not found body");
        }
        // This also covers a document with no style block, whose index of -1 is below any found
        // body index.
        if (styleStart < bodyStart) {
            return xhtmlFile;
        }
        // Only the first style block is moved. The offsets 6 and 8 are the lengths of <head> and
        // </style>.
        int styleEnd = xhtmlFile.indexOf("</style>");
        int headStart = xhtmlFile.indexOf("<head>");
        if (headStart < 0) {
            throw new IndexOutOfBoundsException("Not found head");
        }
        int headEnd = xhtmlFile.indexOf("</head>");
        String firstPart = xhtmlFile.substring(0, headStart + 6);
        String stylePart = xhtmlFile.substring(styleStart, styleEnd + 8);
        // The result is the text up to and including <head>, then the style block, then everything
        // from </head> up to the old style position, then the rest after </style>.
        String headBodyPart = xhtmlFile.substring(headEnd, styleStart);
        String afterStyleEndPart = xhtmlFile.substring(styleEnd + 8);
        return new StringBuilder(firstPart).append(stylePart).append(headBodyPart).append(afterStyleEndPart).toString();
    }

    private static String wrapperXmlEntities(String inputFile) throws IOException {
        String ns = "http://www.w3.org/1999/xhtml";
        // The resource's declarations become the internal DTD subset, so the entity references it
        // defines resolve when the result is parsed as XML.
        String nextFile = new StringBuilder()
                .append("<?xml version=\"1.0\" encoding=\"" + DEFAULT_CHARSET + "\"?>\r\n")
                .append("<!DOCTYPE inline_dtd[\r\n")
                .append(getEntitiesFromLocal())
                .append("\r\n]>\r\n")
                .append(getXhtml(inputFile))
                .toString();
        // Only exact, bare <html> and <style> tags are rewritten; tags that already carry
        // attributes stay as they are.
        return nextFile
                .replace("<html>", "<html lang=\"en\" xml:lang=\"en\" xmlns=\"" + ns + "\">")
                .replace("<style>", "<style type=\"text/css\" xml:space=\"preserve\">");
    }

    private static String getEntitiesFromLocal() throws IOException {
        String entitiesFile = "htmlmathml-f.ent";
        // Tries the /resources/-prefixed path first, then the classpath root. The try block closes
        // whichever stream was found.
        InputStream input = XhtmlConverter.class.getResourceAsStream("/resources/" + entitiesFile);
        if (input == null) {
            input =  XhtmlConverter.class.getClassLoader().getResourceAsStream(entitiesFile);
        }
        try (InputStream entities = input) {
            return IOUtils.toString(entities, DEFAULT_CHARSET);
        }
    }

    private static String getXhtml(String inputFile) {
        // parseBodyFragment puts the input inside a generated html/head/body shell, and XML syntax
        // makes void elements self-closing.
        Document document = Jsoup.parseBodyFragment(inputFile);
        document.outputSettings().syntax(Document.OutputSettings.Syntax.xml);
        document.outputSettings().charset(XhtmlConverter.DEFAULT_CHARSET);
        return document.toString();
    }
}
