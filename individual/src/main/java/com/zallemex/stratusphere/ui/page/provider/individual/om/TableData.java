/*
 * A titled table made of a header list and rows of key-value maps. The constructors copy the
 * header and row lists but share the row maps themselves, while the setters store whatever list
 * they are given.
 */
package com.zallemex.stratusphere.ui.page.provider.individual.om;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TableData {
	private String title;
	private List<String> header;
	private List<Map<Serializable,Serializable>> rows;
	
	public TableData() {}
	public TableData(TableData tableData)  {
		// A null tableData throws here; null header or rows inside it stay null.
		this(tableData.getTitle(), tableData.getHeader(), tableData.getRows());
	}
	public TableData(String title, List<String> header, List<Map<Serializable,Serializable>> rows)  {
		this.title = title;
		this.header = header != null ? new ArrayList<>(header) : null;
		this.rows = rows != null ? new ArrayList<>(rows) : null;
	}
	
	public String getTitle() {
		return this.title;
	}
	public void setTitle(String title)  {
		this.title = title;
	}
	
	public List<String> getHeader() {
		return this.header;
	}

	public void setHeader(List<String> header) {
		this.header = header;
	}

	public List<Map<Serializable, Serializable>> getRows() {
		return this.rows;
	}

	public void setRows(List<Map<Serializable, Serializable>> rows) {
		this.rows = rows;
	}
}
