/*
 * Reads a station list in XML into OnlineVideo entries, from a local file when one exists and
 * otherwise from the bundled online_radio.xml asset. getAllCategory returns one entry per category
 * element with its name and id. getVideos finds a category by ID, follows each item child's text
 * to a station element found by ID, and collects its ref links. Each call parses the whole
 * document again. Read and parse errors are caught and give an empty list, while missing
 * attributes or children throw out to the caller.
 */
package com.zalletia.helper;

import android.content.Context;
import android.util.Log;

import com.zalletia.utils.OnlineVideo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlReaderHelper {

    public static ArrayList<OnlineVideo> getAllCategory(Context context){
        ArrayList<OnlineVideo> categoryList = new ArrayList<OnlineVideo>();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputStream is = null;
            File onlineRadioFile = new File(context.getFilesDir().getPath() + "online_radio.xml");
            // A local copy, when present, is read in place of the asset.
            if (onlineRadioFile.exists()) {
                is = new FileInputStream(onlineRadioFile);
            } else {

                is = context.getResources().getAssets().open("online_radio.xml");
            }

            Document document = db.parse(is);
            Element propertyList = document.getDocumentElement();
            // getElementsByTagName searches all descendants in document order, not only the root's
            // direct children.
            NodeList propertyNodes = propertyList.getElementsByTagName("category");
            for (int i = 0; i < propertyNodes.getLength(); i++) {
                Node node = propertyNodes.item(i);
                OnlineVideo vid = new OnlineVideo();
                NamedNodeMap attr = node.getAttributes();
                // getNamedItem returns null for a missing name or id attribute, and the
                // NullPointerException that follows is not caught here, so it reaches the caller.
                vid.title = attr.getNamedItem("name").getNodeValue();
                vid.id = attr.getNamedItem("id").getNodeValue();
                // These fixed values mark the entry as a category at level 2; station entries from
                // getVideos use level 3.
                vid.category = 1;
                vid.level = 2;
                vid.is_category = true;
                categoryList.add(vid);
            }

        } catch (IOException e) {
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            Log.e("llllll", "length tt ");
        }
        // An IOException or parse error before the loop leaves the list empty.
        return categoryList;

    }

    public static ArrayList<OnlineVideo> getVideos(Context context, String id) {

        ArrayList<OnlineVideo> audioList = new ArrayList<OnlineVideo>();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputStream is = null;
            File onlineRadioFile = new File(context.getFilesDir().getPath() + "online_radio.xml");
            if (onlineRadioFile.exists()) {
                is = new FileInputStream(onlineRadioFile);
            } else {

                is = context.getResources().getAssets().open("online_radio.xml");
            }
            Document dc = db.parse(is);

            // getElementById matches only attributes the parser knows to be of ID type, such as
            // ones declared in a DTD; an attribute merely named id does not count. With no such
            // match the result is null and the list stays empty.
            Element category = dc.getElementById(id);
            if (category != null) {
                NodeList nl = category.getChildNodes();
                int length = nl.getLength();

                // Only direct children named item are used; text and other nodes between them are
                // skipped.
                for (int i = 0; i < length; i++) {
                    Node node = nl.item(i);
                    if ("item".equals(node.getNodeName())) {
                        // The first child's value is the station ID. An element child has a null
                        // value and is skipped, while an empty item has no child and throws a
                        // NullPointerException that is not caught here.
                        String nodeValue = node.getFirstChild().getNodeValue();
                        if (nodeValue == null)
                            continue;
                        OnlineVideo vid = new OnlineVideo();
                        vid.id = nodeValue;

                        // The station lookup follows the same ID-type rule; an item whose station
                        // is not found adds nothing.
                        Element station = dc.getElementById(vid.id);
                        if (station != null) {
                            vid.title = station.getAttribute("title");
                            vid.icon_url = station.getAttribute("image");
                            vid.level = 3;

                            vid.category = 1;
                            NodeList liveLinkNodes = station.getChildNodes();
                            int length2 = liveLinkNodes.getLength();
                            for (int j = 0; j < length2; j++) {
                                Node node2 = liveLinkNodes.item(j);
                                // The first href, taken while vid.url is still null, becomes url
                                // and later ones are appended to backup_url in document order.
                                // Refs A, B and C give url A and backup_url [B, C].
                                if ("ref".equals(node2.getNodeName())) {
                                    // A ref without an href attribute throws a
                                    // NullPointerException here.
                                    String url = node2.getAttributes().getNamedItem("href").getNodeValue();
                                    if (vid.url == null) {
                                        vid.url = url;
                                    } else {
                                        if (vid.backup_url == null) {
                                            vid.backup_url = new ArrayList<String>();
                                        }
                                        vid.backup_url.add(url);
                                    }
                                }
                            }
                            // Stations with no ref link are left out of the result.
                            if (vid.url != null)
                                audioList.add(vid);

                        }
                    }

                }

            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return audioList;
    }

}
