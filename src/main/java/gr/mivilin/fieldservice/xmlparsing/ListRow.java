/*
 * Describes one displayed row by its data member name, with text size and color kept as strings;
 * the constructor fills in defaults that the setters may replace.
 */
package gr.mivilin.fieldservice.xmlparsing;

public class ListRow {
	
	private String datamember;
	private String textSize;
	private String color;
	
	
	/**
	 * Defaults to text size "12" and color "#FFFFFF"; ListViewXMLParsing overrides these only when
	 * the row tag has textsize or color attributes.
	 */
	public ListRow (String dataMember) {
		this.setDatamember(dataMember);
		this.setTextSize("12");
		this.setColor("#FFFFFF");
	}
	
	public void setDatamember(String datamember) {
		this.datamember=datamember;
	}
	public String getDatamember() {
		return this.datamember;
	}
	public void setTextSize(String textsize) {
		this.textSize=textsize;
	}
	public String getTextSize() {
		return this.textSize;
	}
	public void setColor(String color) {
		this.color =color;
	}
	public String getColor() {
		return color;
	}
	

}
