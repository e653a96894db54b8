/*
 * Reads a layout XML string into list-view query settings, parsing once from the constructor and
 * recording any failure in errorOccured and errorMessage instead of throwing. It finds an
 * androidlayout element, either as the root or one level below it, then walks its children. The
 * damagerecordsinfo, damagerecordseditableinfo and specialmode3 sections each need online and
 * offline children that carry a query attribute. Offline queries are also pushed into the
 * application's configuration object or its SpecialMode, so the Activity's application must be a
 * FieldServiceApp. Callers should check isErrorOccured before trusting the getters.
 */
package gr.mivilin.fieldservice.xmlparsing;

import android.app.Activity;

import gr.mivilin.databasecommunication.ConversionResult;
import gr.mivilin.extras.XMLParser;
import gr.mivilin.field_service.R;
import gr.mivilin.field_serviceApplication.FieldServiceApp;
import gr.mivilin.field_serviceClasses.SpecialMode;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ListViewXMLParsing {

	private String onlineSql;
	private String offlineSql;
	private String onlineRoute;
	private String offlineRoute;
	private String onlineNear;
	private String offlineNear;
	private boolean errorOccured = false;
	private String errorMessage = "";
	private ArrayList<ListRow> rows;
	private ArrayList<ListFilter> filters;
	private boolean hasBeenUpdated;
	private Activity context;

	public void setErrorOccured(boolean error) {
		this.errorOccured = error;
	}

	public boolean isErrorOccured() {
		return this.errorOccured;
	}

	public void setErrorMessage(String error) {
		this.errorMessage = error;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	public void beenUpdated(boolean done) {
		this.hasBeenUpdated = done;
	}

	public boolean hasUpdated() {
		return this.hasBeenUpdated;
	}

	/**
	 * The context is stored before parseXml because every error message comes from the Activity's
	 * string resources, and offline queries are written to its application.
	 */
	public ListViewXMLParsing(Activity context, String xml) {
		this.context = context;
		parseXml(xml);
	}

	private void parseXml(String xml) {

		XMLParser parser = new XMLParser(xml);
		ConversionResult result = parser.parseXML();
		// A malformed document stops here with the parser's own message, and nothing else is
		// parsed.
		if (result.getErrorOccured() == true) {
			errorOccured = true;
			errorMessage = result.getErrorMessage();
			return;
		}

		try {
			/*
			 * support both formats: androidlayout as root tag or nested one
			 * level below the root
			 */
			boolean hasSql=false;
			boolean hasRows=false;
			boolean hasFiltes=false;

			// Index 0 picks the first node. If it is not androidlayout, the search moves into its
			// children and stops at the first androidlayout found. If none matches, no error is
			// raised here; the required-section checks below then report what is missing.
			parser.setCurrentNode(0);
			if (!parser.getCurrentNode().getNodeName()
					.equalsIgnoreCase("androidlayout")) {

				if (!parser.setCurrentNodeList())
					throw new Exception("Wrong inner tags in xml");

				for (int i = 0; i < parser.getCurrentNodeList().getLength(); i++) {
					parser.setCurrentNode(i);
					if (parser.getCurrentNode().getNodeName()
							.equalsIgnoreCase("androidlayout")) {
						parser.setCurrentNodeList();
						break;
					}

				}

			} else
				parser.setCurrentNodeList();

			// The list is kept in a local and items are taken by reference, because
			// parseQuerySubTags moves the parser's current node and list while this loop runs.
			NodeList nodes = parser.getCurrentNodeList();

			for (int i = 0; i < nodes.getLength(); i++) {
				parser.setCurrentNode(nodes.item(i));

				if (parser.getCurrentNode().getNodeName()
						.equalsIgnoreCase("damagerecordsinfo")) {
					hasSql=true;
					if (!parser.setCurrentNodeList()) {
						throw new Exception(
								context.getString(R.string.XMLWrongInSQLTag));
					}

					parseQuerySubTags(parser, "damagerecordsinfo");

				}

				if (parser.getCurrentNode().getNodeName()
						.equalsIgnoreCase("damagerecordseditableinfo")) {
					hasFiltes=true;
					if (!parser.setCurrentNodeList()) {
						throw new Exception(
								context.getString(R.string.XMLWrongInRowsTag));
					}

					parseQuerySubTags(parser, "damagerecordseditableinfo");

				}
				
				// specialmode3 is optional. Unlike the other two sections, no flag records it, and
				// its absence raises no error.
				if (parser.getCurrentNode().getNodeName()
						.equalsIgnoreCase("specialmode3")) {
					if (!parser.setCurrentNodeList()) {
						throw new Exception(
								context.getString(R.string.XMLWrongInFiltersTag));
					}

					parseQuerySubTags(parser, "specialmode3");

				}
				

			}

			// Both damagerecordsinfo and damagerecordseditableinfo must appear; a document with
			// only one of them fails with the matching message.
			if (hasSql==false)
				throw new Exception(context.getString(R.string.XMLWrongSQLTag));
			if (hasFiltes==false)
				throw new Exception(context.getString(R.string.XMLWrongColumnsTag));	
			

		} catch (Exception e) {
			errorOccured = true;
			// The exception message becomes the error text, which for the checks in this class
			// comes from string resources.
			errorMessage = e.getMessage();
		}
	}

	/**
	 * Scans the section's children for online and offline tags, and both are required. Online is
	 * checked first, so a section missing both reports the online message. A repeated tag is
	 * parsed again, and its query overwrites the earlier one.
	 */
	private void parseQuerySubTags(XMLParser parser, String tagName)
			throws Exception {

		boolean hasOnline = false;
		boolean hasOffline = false;

		for (int i = 0; i < parser.getCurrentNodeList().getLength(); i++) {
			parser.setCurrentNode(i);
			if (parser.getCurrentNode().getNodeName()
					.equalsIgnoreCase("online")) {
				hasOnline = true;
				parseOnlineSQL(parser.getCurrentNode(), tagName);
			} else if (parser.getCurrentNode().getNodeName()
					.equalsIgnoreCase("offline")) {
				hasOffline = true;
				parseOfflineSQL(parser.getCurrentNode(), tagName);
			}
		}

		if (hasOnline == false) {
			throw new Exception(context.getString(R.string.XMLOnlineTagNotExists));
		} else if (hasOffline == false) {
			throw new Exception(context.getString(R.string.XMLOfflineTagNotExists));
		}
	}

	public String getOnlineSql() {
		return this.onlineSql;
	}

	public String getOnlineRoute() {
		return this.onlineRoute;
	}

	public String getOnlineNear() {
		return this.onlineNear;
	}

	private void parseOnlineSQL(Node node, String tag) throws Exception {
		if (!node.hasAttributes()) {
			throw new Exception(context.getString(R.string.XMLOnlineNoAttr));
			
		}

		getAttributesFromOnlineTag(node.getAttributes(), tag);
	}

	private void getAttributesFromOnlineTag(NamedNodeMap nodeMap, String tag)
			throws Exception {

		Node attributeNodeValue = nodeMap.getNamedItem("query");
		if (attributeNodeValue == null)
			throw new Exception(context.getString(R.string.XMLOnlineNoQueryAttr));

		// onlineSql is shared by all sections, so after a full parse it holds the query of the
		// last section processed; offlineSql behaves the same way.
		this.onlineSql = attributeNodeValue.getNodeValue();

		// A literal "null" value, in any letter case, counts as missing, the same as an absent
		// attribute.
		if (onlineSql == null || onlineSql.equalsIgnoreCase("null"))
			throw new Exception(context.getString(R.string.XMLOnlineNoQueryAttr));

	}

	public String getOfflineSql() {
		return this.offlineSql;
	}

	public String getOfflineRoute() {
		return this.offlineRoute;
	}

	public String getOfflineNear() {
		return this.offlineNear;
	}

	private void parseOfflineSQL(Node node, String tag) throws Exception {
		if (!node.hasAttributes()) {
			throw new Exception(context.getString(R.string.XMLOfflineNoAttr));
			
		}
		getAttributesFromOfflineTag(node.getAttributes(), tag);
	}

	private void getAttributesFromOfflineTag(NamedNodeMap nodeMap, String tag)
			throws Exception {
		Node attributeNodeValue = nodeMap.getNamedItem("query");
		if (attributeNodeValue == null)
			throw new Exception(
					context.getString(R.string.XMLOfflineNoQueryAttr));

		this.offlineSql = attributeNodeValue.getNodeValue();

		if (offlineSql == null || offlineSql.equalsIgnoreCase("null"))
			throw new Exception(context.getString(R.string.XMLOfflineNoQueryAttr));
		
		// The tag decides where the offline query is stored. damagerecordsinfo and
		// damagerecordseditableinfo set fields on the configuration object, and any other tag,
		// here specialmode3, fills a SpecialMode.
		if(tag.equalsIgnoreCase("damagerecordsinfo"))
			((FieldServiceApp)context.getApplication()).getConfigurationObject().setSqlOffGetDamageRecordsInfo(offlineSql);
		else if(tag.equalsIgnoreCase("damagerecordseditableinfo"))
			((FieldServiceApp)context.getApplication()).getConfigurationObject().setSqlOffGetDamageRecordsEditableInfo(offlineSql);
		else
		{
			SpecialMode specialMode=((FieldServiceApp)context.getApplication()).getSpecialMode();
			
			// An existing SpecialMode on the application is updated in place; a new one is created
			// only when none is set.
			if(specialMode==null)
				specialMode=new SpecialMode();
			
			// The query is set before the storefield check. If storefield is missing, an existing
			// SpecialMode therefore already holds the new query when the exception propagates.
			specialMode.setOfflineQuery(offlineSql);
			
			//parse storefield
			Node attributeNodeValue1 = nodeMap.getNamedItem("storefield");
			
			if (attributeNodeValue1 == null)
				throw new Exception(
						context.getString(R.string.XMLOfflineNoStoreFieldAttr));

			specialMode.setOfflineStoreField(attributeNodeValue1.getNodeValue());
			
			((FieldServiceApp)context.getApplication()).setSpecialMode(specialMode);
		}
	}

	public ArrayList<ListRow> getRows() {
		return this.rows;
	}

	/**
	 * Replaces rows with a new list and adds a ListRow for each child named row; other children
	 * are skipped.
	 */
	private void parseRowsTag(XMLParser parser) throws Exception {
		rows = new ArrayList<ListRow>();
		for (int i = 0; i < parser.getCurrentNodeList().getLength(); i++) {
			parser.setCurrentNode(i);
			if (parser.getCurrentNode().getNodeName()
					.equalsIgnoreCase("row")) {
				parseRowNode(parser.getCurrentNode());
			}
		}

	}

	private void parseRowNode(Node node) throws Exception {
		if (node.hasAttributes())
			getAttributesForRow(node.getAttributes());
		else
			throw new Exception(context.getString(R.string.XMLNoAttributesForRow));

	}

	private void getAttributesForRow(NamedNodeMap nodeMap) throws Exception {
		Node attributeDataMemberNode = nodeMap.getNamedItem("datamember");
		if (attributeDataMemberNode == null)
			throw new Exception(
					context.getString(R.string.XMLNoDatamemberAttributeForRow));

		String dataMember = attributeDataMemberNode.getNodeValue();
		// As with queries, a missing datamember or a literal "null" value rejects the row.
		if (dataMember == null || dataMember.equalsIgnoreCase("null"))
			throw new Exception(
					context.getString(R.string.XMLNoDatamemberAttributeForRow));
		ListRow listRow = new ListRow(dataMember);

		Node attributeColornNode = nodeMap.getNamedItem("color");
		if (attributeColornNode != null) {

			listRow.setColor(attributeColornNode.getNodeValue());

		}
		Node datamemberTextSizeNode = nodeMap.getNamedItem("textsize");
		if (datamemberTextSizeNode != null) {

			listRow.setTextSize(datamemberTextSizeNode.getNodeValue());
		}

		// Rows are appended in document order to the list created by parseRowsTag.
		rows.add(listRow);

	}

	public ArrayList<ListFilter> getFilters() {
		return this.filters;
	}

}
