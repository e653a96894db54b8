/*
 * Parses an XML string into a DOM and then lets callers walk it through a cursor. parseXML must
 * succeed first, because it fills nl with the document's top-level child nodes. setCurrentNode
 * then picks a node, either by index in nl or directly, and setCurrentNodeList descends into that
 * node's children. getContent and getAttributeValueByTag read from the current node. Parse
 * failures come back in a ConversionResult, carrying the error flag and the exception message,
 * instead of being thrown.
 */
package gr.mivilin.extras;

import gr.mivilin.databasecommunication.ConversionResult;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLParser {
	private String inputAsString;
	private NodeList nl;
	private Node currentNode;

	public XMLParser(String inputAsString) {
		this.inputAsString = inputAsString;
	}

	public ConversionResult parseXML() { 									// Parsing XML Document.
		ConversionResult tmp = originateParser();
		if (tmp.getErrorOccured()) {
			return tmp;
		}

		// On success the node list is kept in nl and the result is emptied, so callers get only
		// the success flag and reach the nodes through the cursor methods.
		nl = (NodeList) tmp.getResult();
		tmp.setErrorOccured(false);
		tmp.setResult(null);
		return tmp;
	}

	private ConversionResult originateParser() 								// Εξαγωγή Parser
	{
		ConversionResult tmp = new ConversionResult();

		InputSource inputSource = new InputSource();

		inputSource.setCharacterStream(new StringReader(inputAsString)); 	// Πηγή για το 'Parser'

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); 	// Εγγραφή του Εργαλείου στο 'Java Class Library'
		try {
			// Do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// The parser does not support these features
		}
		DocumentBuilder db;
		Document doc = null;

		try {
			db = dbf.newDocumentBuilder(); 									// Ορισμός DocumentBuilder για την ανάγνωση
			doc = db.parse(inputSource);
		} catch (ParserConfigurationException e) {							// Checked Errors
			tmp.setErrorOccured(true);
			tmp.setErrorMessage(e.getMessage());
			return tmp;
		} catch (SAXException e) {
			tmp.setErrorOccured(true);
			tmp.setErrorMessage(e.getMessage());
			return tmp;
		} catch (IOException e) {
			tmp.setErrorOccured(true);
			tmp.setErrorMessage(e.getMessage());
			return tmp;
		} catch (Exception e) {
			tmp.setErrorOccured(true);
			tmp.setErrorMessage(e.getMessage());
			return tmp;
		}

		// Here we can surely assume doc is assigned.
		doc.getDocumentElement().normalize();
		// This local nl shadows the field; the field is set only afterwards, by parseXML.
		NodeList nl = doc.getChildNodes();

		tmp.setErrorOccured(false);
		tmp.setResult(nl);
		return tmp;
	}

	public String getContent(){
		if(currentNode == null)
			return null;

		return currentNode.getNodeValue();
	}

	/**
	 * nl is null until parseXML succeeds. An index outside nl makes item return null, after which
	 * getContent returns null.
	 */
	public void setCurrentNode(int index){
		currentNode = nl.item(index);
	}

	public void setCurrentNode(Node node){
		currentNode = node;
	}

	/**
	 * When the node has no children, nl keeps the previous list and false is returned, so the
	 * caller can go on iterating the siblings.
	 */
	public boolean setCurrentNodeList(){
		if(currentNode.getChildNodes().getLength() == 0){
			return false;
		}

		nl = currentNode.getChildNodes();
		return true;
	}

	public String getAttributeValueByTag(String tag){
		if(!currentNode.hasAttributes())
			return null;

		Node tmp = currentNode.getAttributes().getNamedItem(tag);
		if(tmp == null)
			return null;

		String value = tmp.getNodeValue();
		// The literal text "null", in any letter case, is treated like an absent attribute and
		// gives null.
		if(value == null || value.equalsIgnoreCase("null"))
			return null;
		else return value;
	}

	public NodeList getCurrentNodeList() {
		return nl;
	}

	public Node getCurrentNode() {
		return currentNode;
	}


}
