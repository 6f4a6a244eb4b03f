/*
 * Read-only pairing of a space key with a date, taken from a stored ContentEventIndexBuildAo.
 * fromAo rejects null input.
 */
package com.galbevel.confluence.plugin.archiving.model;

import com.galbevel.confluence.plugin.archiving.model.ao.ContentEventIndexBuildAo;

import java.util.Date;

public class ContentEventIndexBuild {

	private String spaceKey;
	private Date date;

	public static ContentEventIndexBuild fromAo(ContentEventIndexBuildAo buildAo) {
		if (buildAo == null) {
			throw new IllegalArgumentException("ContentEventIndexBuildAo provided must not be null");
		}
		return new ContentEventIndexBuild(buildAo.getSpaceKey(), buildAo.getDate());
	}

	/**
	 * Private, so fromAo is the only way to create an instance.
	 */
	private ContentEventIndexBuild(String spaceKey, Date date) {
		this.spaceKey = spaceKey;
		this.date = date;
	}

	public String getSpaceKey() {
		return spaceKey;
	}

	public Date getDate() {
		return date;
	}

}
