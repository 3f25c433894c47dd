package com.lanvebex.xmlparser.xmlutils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XMLWriter
{
  // Key of the DOM user data under which a Document carries its output properties
  public static final String OUTPUT_PROPERTIES = "com.lanvebex.xmlparser.outputProperties";

  private OutputStream _out;

  public XMLWriter(OutputStream out)
  {
    _out = out;
  }

  public void print(Document doc, boolean close) throws TransformerException, IOException
  {
    try
    {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      // A Document that carries no output properties prints as plain XML
      Properties properties = (Properties)doc.getUserData(OUTPUT_PROPERTIES);
      if(properties != null)
        transformer.setOutputProperties(properties);
      transformer.transform(new DOMSource(doc), new StreamResult(_out));
    }
    finally
    {
      // Flushed in any case, so that nothing written to stdout is lost at System.exit
      _out.flush();
      if(close)
        _out.close();
    }
  }
}
