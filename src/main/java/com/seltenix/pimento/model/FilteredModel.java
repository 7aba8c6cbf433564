/*
 * Keeps the FileModel given at construction and adds no behaviour.
 */
package com.seltenix.pimento.model;

public class FilteredModel  {
	private FileModel model;

	public FilteredModel(FileModel m) {
		this.model = m;
	}
	
}
