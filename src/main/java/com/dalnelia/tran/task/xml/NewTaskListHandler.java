/*
 * Collects element text as a SAX parser reports it and keeps the trimmed text of a getctag element
 * in the CS namespace. The value is read with getTaskListEtag after parsing ends.
 */
package com.dalnelia.tran.task.xml;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a Depth 0 PROPFIND answer on a task list: its CS getctag, "" when absent.
 */
public class NewTaskListHandler extends DefaultHandler {
    private static final String CS = "http://calendarserver.org/ns/";
    private String taskListEtag = "";
    private StringBuilder text = new StringBuilder();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Cleared at every element start, so the buffer holds only text since the latest opening
        // tag; that is the getctag's own text when its end tag arrives.
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Matched by namespace URI and local name, so the parser must be namespace aware; if
        // several getctag elements appear, the last one wins.
        if (CS.equals(uri) && "getctag".equals(localName)) {
            taskListEtag = text.toString().trim();
        }
    }

    public String getTaskListEtag() {
        return taskListEtag;
    }
}
