/*
 * Runs an XSLT stylesheet, given as a DOM, over an XML DOM and returns the result as a new
 * Document. Output properties and parameters are gathered through the two setters before the call,
 * and each transformToDOM call builds a fresh Transformer from them, so they apply to every later
 * call too. The returned Document carries the transformer's effective output properties as user
 * data under XMLWriter's key, so XMLWriter.print serialises it with them.
 */
package com.lanvebex.xmlparser.xslutils;

import com.lanvebex.xmlparser.xmlutils.XMLWriter;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XSLTransformer
{
  /**
   * Passed whole to each Transformer, where properties set here override the stylesheet's
   * xsl:output values.
   */
  private Properties _outputProperties = new Properties();
  /**
   * Keyed by QName; setting the same name again replaces its value.
   */
  private Map _params = new HashMap();

  public void setOutputProperty(String name, String value)
  {
    _outputProperties.setProperty(name, value);
  }

  public void setParameter(QName name, Object value)
  {
    _params.put(name, value);
  }

  public Document transformToDOM(Document xml, Document xslt) throws TransformerException, ParserConfigurationException
  {
    Transformer transformer = TransformerFactory.newInstance().newTransformer(new DOMSource(xslt));
    transformer.setOutputProperties(_outputProperties);
    for(Iterator it = _params.entrySet().iterator(); it.hasNext(); )
    {
      Map.Entry entry = (Map.Entry)it.next();
      // JAXP names a parameter "{uri}local", as QName.toString() writes it
      transformer.setParameter(entry.getKey().toString(), entry.getValue());
    }

    Document result;
    // getOutputProperty returns the effective method, so this branch is taken whether text was set
    // here or by the stylesheet's xsl:output.
    if("text".equals(transformer.getOutputProperty(OutputKeys.METHOD)))
    {
      // A DOM tree drops a text result, so the text is kept as one text node under a single element
      StringWriter text = new StringWriter();
      transformer.transform(new DOMSource(xml), new StreamResult(text));
      result = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      // With method text kept in the properties, XMLWriter prints only the text content, so the
      // wrapper element never appears in the output.
      result.appendChild(result.createElement("text")).appendChild(result.createTextNode(text.toString()));
    }
    else
    {
      // Given no node, DOMResult has the transformer create a new Document to hold the result.
      DOMResult dom = new DOMResult();
      transformer.transform(new DOMSource(xml), dom);
      result = (Document)dom.getNode();
    }

    // A DOM tree holds no serialisation settings, so the Document carries them for XMLWriter
    result.setUserData(XMLWriter.OUTPUT_PROPERTIES, transformer.getOutputProperties(), null);
    return result;
  }
}
