/*
 * Reads an install manifest XML stream in a single pull-parser pass and builds a ResManifest from
 * it. Three pieces of state carry across events: the current section tag, the open Configurations
 * and the open InstallConfiguration. A res start tag opens a Configurations, and a pre or cur
 * start tag opens an InstallConfiguration that the child tags fill in. The matching end tags link
 * each piece upward. For example, <res><id>a</id><cur><version>2</version></cur></res> yields one
 * entry with id "a", current.version 2 and previous null.
 */
package com.oplus.orange.core.config

import java.io.IOException
import java.io.InputStream

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Xml tool to parse install manifest file
 */
class XmlTool {

    companion object {
        private const val TAG = "XmlTool"
        private const val TAG_ORANGE = "orange"
        private const val TAG_RES = "res"
        private const val TAG_ID = "id"
        private const val TAG_CUR = "cur"
        private const val TAG_PRE = "pre"
        private const val TAG_UPDATE_TIME = "update-time"
        private const val TAG_VERSION = "version"
        private const val TAG_NAME = "name"
        private const val TAG_TYPE = "type"
        private const val TAG_STATE = "state"
        private const val TAG_SOURCE_SCHEME = "source-scheme"
        private const val TAG_SOURCE_PATH = "source-path"
        private const val TAG_OUT_DIR = "out-dir"
    }

    @Throws(XmlPullParserException::class, IOException::class)
    fun parse(input: InputStream): ResManifest? {
        // A new parser is built on each call, and the stream is decoded as UTF-8.
        val parser = XmlPullParserFactory.newInstance().newPullParser()
        parser.setInput(input, "UTF-8")
        var eventType = parser.eventType

        // The manifest stays null until the START_DOCUMENT event is handled.
        var manifest: ResManifest? = null
        var configuration: InstallConfiguration? = null
        var configurations: Configurations? = null
        // Remembers the last orange, res, pre or cur start tag, so that id and version are read
        // only in the right section.
        var currentTag: String? = null
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_DOCUMENT -> {
                    manifest = ResManifest()
                }
                XmlPullParser.START_TAG -> {
                    val name = parser.name
                    when (name) {
                        TAG_ORANGE -> {
                            currentTag = TAG_ORANGE
                        }
                        TAG_RES -> {
                            currentTag = TAG_RES
                            configurations = Configurations()
                        }
                        // An id is kept only while res is the latest section tag, so an id written
                        // after a pre or cur tag is ignored.
                        TAG_ID -> {
                            if (currentTag == TAG_RES) {
                                configurations?.id = parser.nextText()
                            }
                        }
                        // These fields go to whichever InstallConfiguration was opened last, even
                        // after its end tag. Before any pre or cur tag, the safe call drops them.
                        TAG_NAME -> {
                            configuration?.name = parser.nextText()
                        }
                        TAG_TYPE -> {
                            configuration?.type = ResType.find(parser.nextText())
                        }
                        TAG_PRE, TAG_CUR -> {
                            currentTag = name
                            configuration = InstallConfiguration()
                        }
                        // Text that is not a number makes toInt throw NumberFormatException out of
                        // parse.
                        TAG_VERSION -> {
                            if (currentTag == TAG_PRE || currentTag == TAG_CUR) {
                                configuration?.run {
                                    version = parser.nextText().toInt()
                                }
                            }
                        }
                        TAG_UPDATE_TIME -> {
                            configuration?.updateTime = parser.nextText()
                        }
                        TAG_SOURCE_PATH -> {
                            configuration?.sourcePath = parser.nextText()
                        }
                        TAG_SOURCE_SCHEME -> {
                            configuration?.sourceScheme = parser.nextText()
                        }
                        TAG_OUT_DIR -> {
                            manifest?.rootDir = parser.nextText()
                        }
                        // The state text must also be an integer, which InstallState.find maps.
                        TAG_STATE -> {
                            configuration?.state = InstallState.find(parser.nextText().toInt())
                        }
                    }
                }
                XmlPullParser.END_TAG -> {
                    val name = parser.name
                    when (name) {
                        // A closing res appends the open Configurations, and duplicate ids are not
                        // checked.
                        TAG_RES -> {
                            configurations?.let {
                                manifest?.run {
                                    configurationList.add(it)
                                }
                            }
                        }
                        // A closing pre or cur attaches the configuration built since its start
                        // tag.
                        TAG_PRE -> {
                            configurations?.previous = configuration
                        }
                        TAG_CUR -> {
                            configurations?.current = configuration
                        }
                    }
                }
            }
            eventType = parser.next()
        }

        // The returned manifest may hold an empty list if the stream had no res elements.
        return manifest
    }
}
