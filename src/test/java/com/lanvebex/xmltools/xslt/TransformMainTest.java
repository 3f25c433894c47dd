/*
 * Checks the TransformMain command line end to end by capturing stdout and exit status for a small
 * input and stylesheet written to a fresh temporary folder before each test. The stylesheet
 * declares three parameters with defaults dp, dq and dr, with q in namespace urn:n, turns each b
 * into an i ending in a newline and appends an empty br. Parameter, format and indentation options
 * therefore show plainly in the output text.
 */
package com.lanvebex.xmltools.xslt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs TransformMain as a user does, in a child JVM on the built classes, since it ends in System.exit
public class TransformMainTest
{
  /**
   * (?s) lets .* span newlines; it matches a newline followed by spaces before an i element, while
   * unindented output only has "\n</i>".
   */
  private static final String INDENTED = "(?s).*\n +<i>.*";

  @Rule
  public TemporaryFolder _dir = new TemporaryFolder();

  private String _xml;
  private String _xsl;
  /**
   * Set by each run call and read straight after it.
   */
  private int _status;

  @Before
  public void setUp() throws Exception
  {
    _xml = write("in.xml", "<a><b>one</b><b>two</b></a>");
    _xsl = write("style.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' " +
                              "xmlns:n='urn:n' exclude-result-prefixes='n'><xsl:param name='p'>dp</xsl:param>" +
                              "<xsl:param name='n:q'>dq</xsl:param><xsl:param name='r'>dr</xsl:param>" +
                              "<xsl:template match='/'><r p='{$p}' q='{$n:q}' r='{$r}'><xsl:for-each select='a/b'>" +
                              "<i><xsl:value-of select='.'/><xsl:text>&#10;</xsl:text></i></xsl:for-each><br/></r>" +
                              "</xsl:template></xsl:stylesheet>");
  }

  private String write(String name, String content) throws Exception
  {
    File file = new File(_dir.getRoot(), name);
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return file.getPath();
  }

  private String run(String... args) throws Exception
  {
    // Four slots precede the arguments: the java binary, -cp, the class path and the main class.
    String[] command = new String[args.length + 4];
    command[0] = System.getProperty("java.home") + "/bin/java";
    command[1] = "-cp";
    // A relative path, so tests need the project root as working directory and built classes.
    command[2] = "target/classes";
    command[3] = TransformMain.class.getName();
    System.arraycopy(args, 0, command, 4, args.length);
    // Stderr is discarded, so assertions see only stdout.
    Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    // Stdout is read to its end before waitFor, so the child never blocks on a full pipe.
    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    _status = process.waitFor();
    return out;
  }

  @Test
  public void testTransformToStdout() throws Exception
  {
    String out = run(_xml, _xsl);
    assertEquals(0, _status);
    assertTrue(out, out.startsWith("<?xml"));
    // All three defaults appear, and each newline from xsl:text stays inside its i element.
    assertTrue(out, out.endsWith("<r p=\"dp\" q=\"dq\" r=\"dr\"><i>one\n</i><i>two\n</i><br/></r>"));
  }

  @Test
  public void testHelp() throws Exception
  {
    String out = run("-z", "-h");
    assertEquals(0, _status);
    assertTrue(out, out.contains("-param <name> <value> Specify an XSLT parameter"));
  }

  @Test
  public void testBadCommandLines() throws Exception
  {
    // Paired with messages by index; each case must exit with 1 and print the usage text.
    String[][] cases = { {}, {"-z", _xml, _xsl}, {"-out", _xml, _xsl}, {"none.xml", _xsl}, {_xml, "none.xsl"} };
    String[] messages = { "Missing input xml or xsl file", "Unknown option: -z", "Invalid syntax for option -out",
                          "Unable to read xml file", "Unable to read xsl file" };
    for(int i = 0; i < cases.length; i++)
    {
      String out = run(cases[i]);
      assertEquals(out, 1, _status);
      assertTrue(out, out.startsWith(messages[i]) && out.contains("Possible options are:"));
    }
  }

  @Test
  public void testParams() throws Exception
  {
    // The namespaced parameter is named in {uri}local form; r is not passed and keeps dr.
    String out = run("-param", "p", "P", "-param", "{urn:n}q", "Q", _xml, _xsl);
    assertTrue(out, out.contains("<r p=\"P\" q=\"Q\" r=\"dr\">"));
  }

  @Test
  public void testFormats() throws Exception
  {
    String html = run("-format", "html", _xml, _xsl);
    // The html method writes br as <br> with no XML declaration, so output starts with the root
    // element.
    assertTrue(html, html.startsWith("<r ") && html.contains("<br>") && !html.contains("<br/>"));
    assertEquals("one\ntwo\n", run("-format", "text", _xml, _xsl));
  }

  @Test
  public void testIndent() throws Exception
  {
    assertTrue(run("-indent", "true", _xml, _xsl).matches(INDENTED));
    assertFalse(run(_xml, _xsl).matches(INDENTED));
  }

  @Test
  public void testOutputFile() throws Exception
  {
    File result = new File(_dir.getRoot(), "result.xml");
    // With -out, nothing goes to stdout.
    assertEquals("", run("-out", result.getPath(), _xml, _xsl));
    assertTrue(new String(Files.readAllBytes(result.toPath()), StandardCharsets.UTF_8).contains("<r p=\"dp\""));
  }

  @Test
  public void testFailedTransformWritesNoFile() throws Exception
  {
    File result = new File(_dir.getRoot(), "result.xml");
    String out = run("-out", result.getPath(), write("bad.xml", "<a>"), _xsl);
    assertEquals(1, _status);
    assertTrue(out, out.startsWith("TransformMain has failed:"));
    // The unclosed input fails to parse, and no output file may be left behind.
    assertFalse(result.exists());
  }
}
