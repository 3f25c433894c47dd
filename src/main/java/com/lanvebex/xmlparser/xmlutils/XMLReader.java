package com.lanvebex.xmlparser.xmlutils;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XMLReader
{
  private DocumentBuilderFactory _factory = DocumentBuilderFactory.newInstance();

  public XMLReader()
  {
    // Namespace-aware, so that a parsed stylesheet can be handed to the XSLT processor
    _factory.setNamespaceAware(true);
  }

  public Document parseDocument(InputStream in) throws ParserConfigurationException, SAXException, IOException
  {
    return _factory.newDocumentBuilder().parse(in);
  }
}
