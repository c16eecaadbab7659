/*
 * Opens an experiment list as a buffered stream and turns its XML into groups of experiments. The
 * constructor reads a file at webRoot plus the list name when storage is external, otherwise the
 * same name from the app's assets, and leaves the stream in the public field for the caller.
 * parseGroups then walks an XmlPullParser that the caller has fed from that stream and advanced to
 * the <groups> start tag, collecting each <group>'s title and <experiment> children. readText and
 * skipElement each consume one element and leave the parser on its end tag, which the loops in
 * parseGroups rely on.
 */
package app.sync;

import android.app.Activity;
import android.os.Environment;

import com.pririvio.mnl.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import util.text.StringUtils;

public class ExperimentParser {
    /**
     * Nothing in this class closes this stream; the caller hands it to an XmlPullParser's setInput
     * before calling parseGroups and closes it afterwards.
     */
    public BufferedInputStream stream;

    public ExperimentParser(String webRoot, String experimentListFilename, Activity activity, Utils.StorageLocation storageLocation)
            throws IOException {
        if (storageLocation == Utils.StorageLocation.EXTERNAL) {
            if (Environment.getExternalStorageDirectory() == null) {
                throw new IOException("Unable to open external storage directory.");
            }
            // This is plain concatenation, so webRoot must end with a path separator:
            // "/sdcard/app/" plus "directory.xml" gives "/sdcard/app/directory.xml".
            File experimentListFile = new File(StringUtils.concat(webRoot, experimentListFilename));
            // canRead is false both for a missing file and for one without read permission, so
            // both cases end in this IOException with the absolute path.
            if (!experimentListFile.canRead()) {
                throw new IOException(
                    StringUtils.startBuilder("Can't read directory.xml file: ")
                        .append(experimentListFile.getAbsolutePath())
                        .toString()
                );
            }

            stream = new BufferedInputStream(new FileInputStream(experimentListFile));
        } else {
            // Any other storage location reads the file bundled in the app's assets, looked up by
            // the list name alone; webRoot is not used, and AssetManager.open throws IOException
            // if the asset is absent.
            stream = new BufferedInputStream(activity.getAssets().open(experimentListFilename));
        }
    }

    public static class Experiment {
        public final String title;
        public final String name;

        public Experiment(String title, String subtitle, String name) {
            this.title = title;
            this.name = name;
        }
    }

    public static class Group {
        public final String title;
        public final List<Experiment> experiments;

        public Group(String title, List<Experiment> experiments) {
            this.title = title;
            this.experiments = experiments;
        }
    }

    public final List<Group> parseGroups(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<Group> groups = new ArrayList<Group>();
        // The parser must already sit on the <groups> start tag; require throws
        // XmlPullParserException otherwise.
        parser.require(XmlPullParser.START_TAG, null, "groups");

        // Each loop of this shape stops on its own element's end tag, because every nested element
        // it meets is consumed to its end tag by readText, skipElement or an inner loop before
        // next() is called again.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            // Look for group tags, skip anything else
            if (name.equals("group")) {
                List<Experiment> experiments = new ArrayList<Experiment>();
                parser.require(XmlPullParser.START_TAG, null, "group");
                // The title stays empty if the group has no <title> child, and experiment fields
                // stay null when their tags are missing:
                // <group><title>A</title><experiment><title>T</title><name>n</name></experiment></group>
                // yields Group("A", [Experiment("T", null, "n")]).
                String title = "";

                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }

                    String tagName = parser.getName();
                    if (tagName.equals("title")) {
                        title = readText(parser, tagName);
                    } else if (tagName.equals("experiment")) {
                        String experimentTitle = null;
                        String subtitle = null;
                        String experimentName = null;

                        parser.require(XmlPullParser.START_TAG, null, "experiment");
                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() != XmlPullParser.START_TAG) {
                                continue;
                            }

                            String experimentTagName = parser.getName();
                            if (experimentTagName.equals("title")) {
                                experimentTitle = readText(parser, experimentTagName);
                            } else if (experimentTagName.equals("subtitle")) {
                                subtitle = readText(parser, experimentTagName);
                            } else if (experimentTagName.equals("name")) {
                                experimentName = readText(parser, experimentTagName);
                            } else {
                                // Unknown children are skipped whole, so title or name tags nested
                                // inside them are not taken as the experiment's own.
                                skipElement(parser);
                            }
                        }

                        // If a tag repeats inside one experiment, the later value overwrites the
                        // earlier one, so the last occurrence wins.
                        experiments.add(new Experiment(experimentTitle, subtitle, experimentName));
                    } else {
                        skipElement(parser);
                    }
                }

                groups.add(new Group(title, experiments));
            } else {
                skipElement(parser);
            }
        }

        return groups;
    }

    public final String readText(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        String result = "";
        parser.require(XmlPullParser.START_TAG, null, tagName);
        // An empty element such as <title></title> goes straight to END_TAG and gives ""; a text
        // child is read, and nextTag moves on to the end tag. A child element in place of text
        // makes the final require throw.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, tagName);
        return result;
    }

    public final void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }

        // depth counts open elements, starting with the current one. For <a><b/></a> the events go
        // START b to 2, END b to 1 and END a to 0, which leaves the parser on </a> as the parse
        // loops expect.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
