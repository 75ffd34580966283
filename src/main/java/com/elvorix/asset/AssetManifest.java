/*
 * Loads an asset list from manifest XML into a map keyed by asset name and answers lookups and
 * comparisons against another manifest. parseFile and parseStream read the whole text and pass it
 * to parseXml, which rebuilds the map and keeps the raw text for saveTo. The map is created by the
 * first parse, so getAsset, findAssetByMd5 and collectNewAssets need a parse first, as does any
 * manifest passed to collectNewAssets.
 */
package com.elvorix.asset;

import android.util.Xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class AssetManifest {
	private int version;
	/**
	 * Asset name to AssetInfo; a later asset element with the same name replaces the earlier one.
	 */
	private Map assets;
	private String xml;

	/**
	 * Chooses by suffix only: "lib.so" gives NativeLibrary, "core.apk" gives Dex, anything else
	 * Unknow.
	 */
	private static AssetType getAssetType(String name) {
		if(name.endsWith(".so")) {
			return AssetType.NativeLibrary;
		}
		if(name.endsWith(".apk")) {
			return AssetType.Dex;
		}
		return AssetType.Unknow;
	}

	public final int getVersion() {
		return this.version;
	}

	// Adds the assets that are missing from the given manifest or have a higher version than there.
	public final void collectNewAssets(AssetManifest other, List result) {
		Iterator iterator = this.assets.entrySet().iterator();
		while(iterator.hasNext()) {
			Object entry = iterator.next();
			// With a null other manifest nothing is skipped, so every entry is added.
			if(other != null) {
				if(other.assets.containsKey(((Entry) entry).getKey())) {
					Object otherAsset = other.assets.get(((Entry) entry).getKey());
					// Equal versions count as up to date; local version 3 against 2 is added, 2
					// against 2 is not.
					if(((AssetInfo) ((Entry) entry).getValue()).version <= ((AssetInfo) otherAsset).
							version) {
						continue;
					}
				}
			}
			result.add(((Entry) entry).getValue());
		}
		return;
	}

	public final void parseFile(File file) throws IOException,
	XmlPullParserException {
		StringWriter writer = new StringWriter(1024);
		FileUtils.readFile(file, writer);
		this.parseXml(writer.toString());
	}

	public final void parseStream(InputStream stream) throws IOException,
	XmlPullParserException {
		StringBuilder builder = new StringBuilder();
		// UTF-8 is fixed; readLine strips line terminators and the lines are joined with nothing
		// between them.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream,
				Charset.forName("utf-8")))) {
			while (true) {
				String line = reader.readLine();
				if (line != null) {
					builder.append(line);
				} else {
					break;
				}
			}
		}
		this.parseXml(builder.toString());
		return;
	}

	public final void parseXml(String content) throws IOException,
	XmlPullParserException {
		// Clearing drops entries from an earlier document; the version field is not reset and
		// keeps its old value if the new root has no version attribute.
		if (this.assets == null) {
			this.assets = new HashMap();
		} else {
			this.assets.clear();
		}
		this.xml = content;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(content));
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType != XmlPullParser.START_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if ("LogicAssets".equals(parser.getName())) {
						int attributeCount = parser.getAttributeCount();
						int i = 0;
						while (i < attributeCount) {
							if (parser.getAttributeName(i).equals("version")) {
								// A non-numeric value throws NumberFormatException out of
								// parseXml, leaving only the entries parsed so far in the map.
								this.version = Integer.parseInt(parser.
										getAttributeValue(i));
							}
							i += 1;
						}
					} else if ("asset".equals(parser.getName())) {
						int attributeCount = parser.getAttributeCount();
						int i = 0;
						AssetInfo asset = new AssetInfo();
						// Starts empty so an asset element without a name attribute is dropped
						// below.
						String name = "";
						while (i < attributeCount) {
							String attributeName = parser.getAttributeName(i);
							if (attributeName.equals("name")) {

								name = parser.getAttributeValue(i);
								asset.name = name;
								asset.type = getAssetType(name);
							} else if (attributeName.equals("size")) {
								asset.size = Integer.parseInt(parser.getAttributeValue(
										i));
							} else if (attributeName.equals("md5")) {
								asset.md5 = parser.getAttributeValue(i);
							} else if (attributeName.equals("version")) {
								asset.version = Integer.parseInt(parser.getAttributeValue(
										i));
							} else if (attributeName.equals("zipMd5")) {
								asset.zipMd5 = parser.getAttributeValue(i);
							}
							i += 1;
						}
						if (!"".equals(name)) {
							this.assets.put(name, asset);
						}
					}
				}
			}
			eventType = parser.next();
		}
	}

	public final AssetInfo getAsset(String name) {
		if (this.assets.containsKey(name)) {
			return (AssetInfo) this.assets.get(name);
		}
		return null;
	}

	public final void saveTo(File file) throws IOException {
		FileUtils.writeFile(this.xml, file);
	}

	public final AssetInfo findAssetByMd5(String md5) {
		Iterator iterator = this.assets.entrySet().iterator();
		while(iterator.hasNext()) {
			Object entry = iterator.next();
			// The argument must not be null; when several assets share an md5, which one is
			// returned depends on HashMap iteration order.
			if(md5.equals(((AssetInfo) ((Entry) entry).getValue()).md5)) {
				return (AssetInfo) ((Entry) entry).getValue();
			}
		}
		return null;
	}
}
