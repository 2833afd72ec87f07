/*
 * Parses each XML file named by the arguments twice, first into a DOM document and then as a StAX
 * event stream, and prints one line per parser. Each parser gets its own freshly opened stream,
 * because the first parse consumes the input.
 */
package testapp;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Parses each XML file named by the arguments with DOM and with StAX, and prints the text of the
 * document or the error that ended the parse.
 */
public class XmlParserApp {

    public static void main(String[] args) throws Exception {
        for (String file : args) {
            try (InputStream in = new FileInputStream(file)) {
                System.out.println("dom " + file + ": " + DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement().getTextContent());
            } catch (Exception e) {
                System.out.println("dom " + file + ": " + e);
            }
            try (InputStream in = new FileInputStream(file)) {
                XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(in);
                StringBuilder text = new StringBuilder();
                while (reader.hasNext()) {
                    // Only CHARACTERS events are collected, joined in document order across all
                    // elements.
                    if (reader.next() == XMLStreamConstants.CHARACTERS) {
                        text.append(reader.getText());
                    }
                }
                System.out.println("stax " + file + ": " + text);
            } catch (Exception e) {
                System.out.println("stax " + file + ": " + e);
            }
        }
    }
}
