package ralretra.io;

import ralretra.exception.XMLFileException;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Reads a project file of the former XML format, whose root element is &lt;dScript&gt;.
 */
public class XMLFileHandeler
{
	private final Document document;

	public XMLFileHandeler(String path) throws XMLFileException
	{
		try
		{
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
		}
		catch (Exception ex)
		{
			throw new XMLFileException(ex.getMessage(), path);
		}
	}

	/**
	 * Text of the first element named "web" (any case): the web folder relative to the project
	 * folder, or "" when there is none.
	 */
	public String readWebText()
	{
		NodeList elements = document.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++)
		{
			if (elements.item(i).getNodeName().equalsIgnoreCase("web"))
			{
				return elements.item(i).getTextContent().trim();
			}
		}
		return "";
	}
}
