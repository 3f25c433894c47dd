/*
 * Command-line tool that applies an XSLT stylesheet to an XML file and writes the transformed
 * document to a file or to standard output. The constructor turns the arguments into instance
 * fields and ends the process on help or on any invalid argument. run then parses both files into
 * DOM documents, configures an XSLTransformer with output method, indentation and parameters,
 * transforms, and prints the result. run ends in System.exit on success and on failure.
 */
package com.lanvebex.xmltools.xslt;

import com.lanvebex.xmlparser.xmlutils.XMLReader;
import com.lanvebex.xmlparser.xmlutils.XMLWriter;
import com.lanvebex.xmlparser.xslutils.XSLTransformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.transform.OutputKeys;

import org.w3c.dom.Document;

public class TransformMain
{
  private static final String OPT_FORMAT = "-format";
  private static final String OPT_INDENT = "-indent";
  private static final String OPT_PARAM = "-param";
  private static final String OPT_OUTPUT = "-out";
  private static final String OPT_HELP = "-h";

  private static final String USAGE = "java " + TransformMain.class.getName() + " (option)* <xmlfile> <xslfile>\n" + 
                                     "Applies an XSLT transform on a XML file. Possible options are:\n" +
                                     "\t" + OPT_HELP + " Print this help message\n" + 
                                     "\t" + OPT_FORMAT + " (xml|html|text) Format of the generated output (default is " +
                                         "xml)\n" + 
                                     "\t" + OPT_OUTPUT + " <path> Output file (default is stdout)\n" +
                                     "\t" + OPT_INDENT + " (true|false) Indent generated xml (default is false)\n" + 
                                     "\t" + OPT_PARAM + " <name> <value> Specify an XSLT parameter\n";

  /**
   * Keys are QName parameter names and values are raw strings; repeating -param with an equal name
   * keeps only the last value.
   */
  private Map _params = new HashMap();
  private File _xmlFile;
  private File _xslFile;
  private String _format = "xml";
  private boolean _indent = false;
  /**
   * Stays null unless -out is given, in which case run writes to System.out.
   */
  private File _outputFile;

  private TransformMain(String[] args)
  {
    int i = 0;
    try 
    {
      // Help is looked for among all arguments, even the two trailing paths, so -h anywhere prints
      // usage and exits with 0 before any validation.
      for(; i < args.length; i++)
      {
        if(OPT_HELP.equals(args[i]))
        {
          System.out.println(USAGE);
          System.exit(0);
        }
      }

      if(args.length < 2)
        throw new IllegalArgumentException("Missing input xml or xsl file");

      // The last two arguments are always the xml and xsl files
      for(i = 0; i < args.length - 2; i++)
      {
        if(OPT_FORMAT.equals(args[i]))
        {
          // An option value must sit before the two file paths: for "-format html a.xml b.xsl" the
          // length is 4, i + 1 = 1 < 2 passes, while "-format a.xml b.xsl" gives 1 >= 1 and fails.
          if(i + 1 >= args.length - 2)
            throw new IllegalArgumentException("Invalid syntax for option "+ OPT_FORMAT);

          i++;
          if(!"xml".equals(args[i]) && !"text".equals(args[i]) && !"html".equals(args[i]))
            throw new IllegalArgumentException("Invalid value "+ args[i] +" for option "+ OPT_FORMAT);

          _format = args[i];
        }
        else if(OPT_INDENT.equals(args[i]))
        {
          if(i + 1 >= args.length - 2)
            throw new IllegalArgumentException("Invalid syntax for option "+ OPT_INDENT);

          // Boolean.valueOf gives true only for "true" in any case, so any other value means
          // false.
          _indent = Boolean.valueOf(args[++i]).booleanValue();
        }
        else if(OPT_PARAM.equals(args[i]))
        {
          // Two values are needed: for "-param p v a.xml b.xsl" the length is 5 and i + 2 = 2 < 3
          // passes.
          if(i + 2 >= args.length - 2)
            throw new IllegalArgumentException("Invalid syntax for option "+ OPT_PARAM);
            
          // Java evaluates arguments left to right, so the first ++i reads the name and the second
          // reads the value; QName.valueOf accepts "{namespace}local" or a bare local name.
          _params.put(QName.valueOf(args[++i]), args[++i]);
        }
        else if(OPT_OUTPUT.equals(args[i]))
        {
          if(i + 1 >= args.length - 2)
            throw new IllegalArgumentException("Invalid syntax for option "+ OPT_OUTPUT);

          _outputFile = new File(args[++i]);
        }
        else
          throw new IllegalArgumentException("Unknown option: " + args[i]);
      }

      // The input files are checked only after every option has been parsed.
      _xmlFile = new File(args[args.length -2]);
      if(!_xmlFile.exists() || !_xmlFile.canRead())
        throw new IllegalArgumentException("Unable to read xml file " + _xmlFile.getAbsolutePath());

      _xslFile = new File(args[args.length -1]);
      if(!_xslFile.exists() || !_xslFile.canRead())
        throw new IllegalArgumentException("Unable to read xsl file " + _xslFile.getAbsolutePath());

    }
    catch(Throwable t)
    {
      // Any failure above, including the validation exceptions, prints its message and the usage
      // text and exits with status 1.
      System.out.println(t.getMessage());
      System.out.println(USAGE);
      System.exit(1);
    } 
  }

  private void run()
  {
    int exitCode = 0;
    long start = System.currentTimeMillis();

    InputStream xslt = null;
    InputStream xml = null;
    OutputStream out = null;

    try 
    {
      XMLReader reader = new XMLReader();
      xml = new FileInputStream(_xmlFile);
      Document xmlDoc = reader.parseDocument(xml);
      xslt = new FileInputStream(_xslFile);
      Document xsltDoc = reader.parseDocument(xslt);
      XSLTransformer transformer = new XSLTransformer();
      transformer.setOutputProperty(OutputKeys.METHOD, _format);
      transformer.setOutputProperty(OutputKeys.INDENT, _indent ? "yes" : "no");

      for(Iterator it = _params.entrySet().iterator(); it.hasNext(); )
      {
        Map.Entry entry = (Map.Entry)it.next();
        transformer.setParameter((QName)entry.getKey(), entry.getValue());
      }

      Document result = transformer.transformToDOM(xmlDoc, xsltDoc);
      // The output file is opened only after the transform succeeds, so a failed transform never
      // creates or truncates it.
      out = _outputFile != null ? new FileOutputStream(_outputFile) : System.out;
      new XMLWriter(out).print(result, true);
    } 
    catch (Throwable t)
    {
      System.out.println("TransformMain has failed:");
      t.printStackTrace();
      exitCode = 1;
    }
    finally 
    {
      // Each close failure is printed and swallowed so the timing line and exit still run.
      if(xml != null)
      {
        try { xml.close(); } catch (Throwable t) { t.printStackTrace(); } 
      }
      if(xslt != null)
      {
        try { xslt.close(); } catch (Throwable t) { t.printStackTrace(); } 
      }
      
      long end = System.currentTimeMillis();
      // Timing goes to stderr, which keeps it out of the result when that is written to stdout.
      System.err.println("Ellapsed: " + (end - start) + " ms");
      System.exit(exitCode);
    }
  }

  public static void main(String[] args)
  {
    // The constructor can exit the process itself, so run is reached only with valid arguments.
    new TransformMain(args).run();
  }
}
