/*
 * Parses an update XML string into an UpgradeInfo with a DOM parser, taking the trimmed text of
 * the first version and url elements found anywhere in the document.
 */
package com.zenvator.coberim.parse;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 解析升级信息：<update><version>N</version><url>...</url></update>
 */
public class UpgradeInfoParser {

    public UpgradeInfo parser(String xml) throws IOException, ParserConfigurationException, SAXException {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
        UpgradeInfo info = new UpgradeInfo();
        info.setVersion(getText(doc, "version"));
        info.setUrl(getText(doc, "url"));
        return info;
    }

    /**
     * The trimmed text of the first element with this name, or null when there is none.
     */
    private String getText(Document doc, String tagName) {
        NodeList nodes = doc.getElementsByTagName(tagName);
        // For "<update><version> 3 </version></update>", version is "3" and url is null. A
        // malformed string throws SAXException from parse instead.
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
    }
}
