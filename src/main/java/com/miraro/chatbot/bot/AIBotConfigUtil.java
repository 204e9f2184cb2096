/*
 * Writes the chatbot's default support files to disk: three XML texts, kept as string constants,
 * are each saved under a bot folder beneath the download path that the ElvaServiceController
 * singleton's manufacturer info reports. initAIBotSupportXMLFile is the entry point and hands each
 * name and text pair to createAIBotSupportXMLFile, in the order context, splitters, substitutions.
 * Each call rebuilds the path from the current download path, leaves an existing file alone,
 * creates the folder when it is absent, and writes the text as raw bytes. The class keeps no
 * fields that change; the only shared state is the file system and that controller.
 */
package com.miraro.chatbot.bot;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.HttpURLData;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes the chatbot's three support XML files (context, splitters, substitutions) into a "bot/"
 * folder under the download path. A file is only created when it is missing, so an edited constant
 * reaches only installs that do not have that file yet.
 */
public class AIBotConfigUtil {
    /**
     * These names are joined straight onto the "bot/" folder path. Renaming one does not remove or
     * replace the file already written under the old name; the new name is written alongside it.
     */
    public static final String AIBotContextFileName = "context.xml";
    /**
     * Paired with AIBotSplittersStr in initAIBotSupportXMLFile. The name and its text travel
     * together through createAIBotSupportXMLFile, which uses the name only to build the target
     * path and the existence check. Swapping two names there would save one file's XML under
     * another file's name. Because an existing file is left as it is, such a mix-up would stay on
     * disk until the wrong file is removed, even after the pairing in initAIBotSupportXMLFile is
     * corrected.
     */
    public static final String AIBotSplittersFileName = "splitters.xml";
    /**
     * Paired with AIBotSubstitutionsStr, the largest of the three texts. The name is appended
     * directly after the bot folder path, and only that bot folder is created before the write. A
     * name with a folder part in it, such as "extra/substitutions.xml", would therefore need a
     * folder that nothing here makes, and opening the stream for it would throw into the catch.
     */
    public static final String AIBotSubstitutionsFileName = "substitutions.xml";
    /**
     * Unlike the three names above, initAIBotSupportXMLFile does not hand this value to
     * createAIBotSupportXMLFile, so no file is written for it and it gets no bot folder prefix
     * here. It is a public constant that other code can read as is. Changing its value has no
     * effect on what this class puts on disk.
     */
    public static final String AIBotOldStoryName = "oldStoryName";

    /**
     * Written verbatim as context.xml. The XML declaration must stay the very first characters of
     * the file, so nothing may be added before it, not even a blank line or a space. The "output"
     * value is a relative path stored as is; this class does not create that folder.
     */
    public static final String AIBotContextStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<context>\n" +
            "  <bot name=\"id\" value=\"test_cases\"/>\n" +
            "  <bot name=\"output\" value=\"Logs/gossip.txt\"/>\n" +
            "  <bot name=\"randomSeed\" value=\"1\"/>\n" +
            "  <bot name=\"series\" value=\"Alpha\"/>\n" +
            "  <bot name=\"version\" value=\"0.7.5 Alpha\"/>\n" +
            "  <set name=\"dateFormat\" value=\"yyyy-MM-dd HH:mm:ss\"/>\n" +
            "  <set name=\"name\" value=\"Hero\"/>\n" +
            "  <set name=\"me\" value=\"Maggie\"/>\n" +
            "  <set name=\"engine\" value=\"ChatterBean\"/>\n" +
            "  <set name=\"topic\" value=\"*\"/>\n" +
            "</context>";

    /**
     * Written verbatim as splitters.xml. Each splitter pairs a value to look for with a type,
     * "sentence" or "word"; the "sentence" value is three dots.
     */
    public static final String AIBotSplittersStr = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n" +
            "<splitters>\n" +
            "  <splitter value=\"...\" type=\"sentence\"/>\n" +
            "  <splitter value=\",\" type=\"word\"/>\n" +
            "  <splitter value=\":\" type=\"word\"/>\n" +
            "</splitters>";

    /**
     * Written verbatim as substitutions.xml. "input" holds a "correction" list and a "protection"
     * list, followed by the "gender", "person" and "person2" lists. The find and replace values
     * sit in XML attributes, so quote, less-than, greater-than and ampersand must be written as
     * &quot;, &lt;, &gt; and &amp;. The parser turns each entity back into one character, so
     * find="&quot;" looks for a single literal double quote. A raw & or < inside a value would
     * stop the whole file from parsing. An XML parser keeps spaces at the start and end of an
     * attribute value, so " u " and "u" are different find texts. In the Java source, the entry
     * written as find=\"\\\" becomes a single backslash in the file, and XML reads that backslash
     * literally.
     */
    public static final String AIBotSubstitutionsStr = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n" +
            "<substitutions>\n" +
            "  <input>\n" +
            "    <correction>\n" +
            "      <substitute find=\"=reply\" replace=\"\"/>\n" +
            "      <substitute find=\"name=reset\" replace=\"\"/>\n" +
            "      <substitute find=\":-)\" replace=\" smile \"/>\n" +
            "      <substitute find=\":)\" replace=\" smile \"/>\n" +
            "      <substitute find=\",)\" replace=\" smile \"/>\n" +
            "      <substitute find=\";)\" replace=\" smile \"/>\n" +
            "      <substitute find=\";-)\" replace=\" smile \"/>\n" +
            "      <substitute find=\"&quot;\" replace=\"\"/>\n" +
            "      <substitute find=\"/\" replace=\" \"/>\n" +
            "      <substitute find=\"&gt;\" replace=\" gt \"/>\n" +
            "      <substitute find=\"&lt;\" replace=\" lt \"/>\n" +
            "      <substitute find=\"(\" replace=\" \"/>\n" +
            "      <substitute find=\")\" replace=\" \"/>\n" +
            "      <substitute find=\"&amp;\" replace=\" \"/>\n" +
            "      <substitute find=\"=\" replace=\" \"/>\n" +
            "      <substitute find=\"  \" replace=\" \"/>\n" +
            "      <substitute find=\" l a \" replace=\" la \"/>\n" +
            "      <substitute find=\" o k \" replace=\" ok \"/>\n" +
            "      <substitute find=\" p s \" replace=\" ps \"/>\n" +
            "      <substitute find=\" ohh\" replace=\" oh\"/>\n" +
            "      <substitute find=\" hehe\" replace=\" he\"/>\n" +
            "      <substitute find=\" haha\" replace=\" ha\"/>    \n" +
            "      <substitute find=\" hellp \" replace=\" help \"/>\n" +
            "      <substitute find=\" becuse \" replace=\" because \"/>\n" +
            "      <substitute find=\" beleive \" replace=\" believe \"/>\n" +
            "      <substitute find=\" becasue \" replace=\" because \"/>\n" +
            "      <substitute find=\" becuase \" replace=\" because \"/>\n" +
            "      <substitute find=\" becouse \" replace=\" because \"/>\n" +
            "      <substitute find=\" reductionalism \" replace=\" reductionism \"/>\n" +
            "      <substitute find=\" loebner price \" replace=\" loebner prize \"/>\n" +
            "      <substitute find=\" its a \" replace=\" it is a \"/>\n" +
            "      <substitute find=\" noi \" replace=\" no I \"/>\n" +
            "      <substitute find=\" fav \" replace=\" favorite \"/>\n" +
            "      <substitute find=\" yesi \" replace=\" yes I \"/>\n" +
            "      <substitute find=\" yesit \" replace=\" yes it \"/>\n" +
            "      <substitute find=\" iam \" replace=\" I am \"/>\n" +
            "      <substitute find=\" welli \" replace=\" well I \"/>\n" +
            "      <substitute find=\" wellit \" replace=\" well it \"/>\n" +
            "      <substitute find=\" amfine \" replace=\" am fine \"/>\n" +
            "      <substitute find=\" aman \" replace=\" am an \"/>\n" +
            "      <substitute find=\" amon \" replace=\" am on \"/>\n" +
            "      <substitute find=\" amnot \" replace=\" am not \"/>\n" +
            "      <substitute find=\" realy \" replace=\" really \"/>\n" +
            "      <substitute find=\" iamusing \" replace=\" I am using \"/>\n" +
            "      <substitute find=\" amleaving \" replace=\" am leaving \"/>\n" +
            "      <substitute find=\" mis placed \" replace=\" misplaced \"/>\n" +
            "      <substitute find=\" yeah \" replace=\" yes \"/>\n" +
            "      <substitute find=\" yep \" replace=\" yes \"/>\n" +
            "      <substitute find=\" yha \" replace=\" yes \"/>\n" +
            "      <substitute find=\" yuo \" replace=\" you \"/>\n" +
            "      <substitute find=\" wanna \" replace=\" want to \"/>\n" +
            "      <substitute find=\" iama \" replace=\" I am a \"/>\n" +
            "      <substitute find=\" iamasking \" replace=\" I am asking \"/>\n" +
            "      <substitute find=\" iamdoing \" replace=\" I am doing \"/>\n" +
            "      <substitute find=\" iamfrom \" replace=\" I am from \"/>\n" +
            "      <substitute find=\" iamin \" replace=\" I am in \"/>\n" +
            "      <substitute find=\" iamok \" replace=\" I am ok \"/>\n" +
            "      <substitute find=\" iamsorry \" replace=\" I am sorry \"/>\n" +
            "      <substitute find=\" iamtalking \" replace=\" I am talking \"/>\n" +
            "      <substitute find=\" iamtired \" replace=\" I am tired \"/>\n" +
            "      <substitute find=\" down load \" replace=\" download \"/>\n" +
            "      <substitute find=\" remeber \" replace=\" remember \"/>\n" +
            "      <substitute find=\" waht \" replace=\" what \"/>\n" +
            "      <substitute find=\" wallance \" replace=\" wallace \"/>\n" +
            "      <substitute find=\" you r \" replace=\" you are \"/>\n" +
            "      <substitute find=\" u \" replace=\" you \"/>\n" +
            "      <substitute find=\" ur \" replace=\" your \"/>\n" +
            "      <substitute find=\" you'd \" replace=\" you would \"/>\n" +
            "      <substitute find=\" you're \" replace=\" you are \"/>\n" +
            "      <substitute find=\" you re \" replace=\" you are \"/>\n" +
            "      <substitute find=\" you've \" replace=\" you have \"/>\n" +
            "      <substitute find=\" you ve \" replace=\" you have \"/>\n" +
            "      <substitute find=\" you'll \" replace=\" you will \"/>\n" +
            "      <substitute find=\" you ll \" replace=\" you will \"/>\n" +
            "      <substitute find=\" youre \" replace=\" you are \"/>\n" +
            "      <substitute find=\" didnt \" replace=\" did not \"/>\n" +
            "      <substitute find=\" did'nt \" replace=\" did not \"/>\n" +
            "      <substitute find=\" couldn't \" replace=\" could not \"/>\n" +
            "      <substitute find=\" couldn t \" replace=\" could not \"/>\n" +
            "      <substitute find=\" didn t \" replace=\" did not \"/>\n" +
            "      <substitute find=\" ain't \" replace=\" is not \"/>\n" +
            "      <substitute find=\" ain t \" replace=\" is not \"/>\n" +
            "      <substitute find=\" isn't \" replace=\" is not \"/>\n" +
            "      <substitute find=\" isn t \" replace=\" is not \"/>\n" +
            "      <substitute find=\" isnt \" replace=\" is not \"/>\n" +
            "      <substitute find=\" it'll \" replace=\" it will \"/>\n" +
            "      <substitute find=\" it's \" replace=\" it is \"/>\n" +
            "      <substitute find=\" it s \" replace=\" it is \"/>\n" +
            "      <substitute find=\" are'nt \" replace=\" are not \"/>\n" +
            "      <substitute find=\" arent \" replace=\" are not \"/>\n" +
            "      <substitute find=\" aren't \" replace=\" are not \"/>\n" +
            "      <substitute find=\" aren t \" replace=\" are not \"/>\n" +
            "      <substitute find=\" arn t \" replace=\" are not \"/>\n" +
            "      <substitute find=\" where's \" replace=\" where is \"/>\n" +
            "      <substitute find=\" where s \" replace=\" where is \"/>\n" +
            "      <substitute find=\" haven't \" replace=\" have not \"/>\n" +
            "      <substitute find=\" havent \" replace=\" have not \"/>\n" +
            "      <substitute find=\" hasn't \" replace=\" has not \"/>\n" +
            "      <substitute find=\" hasn t \" replace=\" has not \"/>\n" +
            "      <substitute find=\" weren t \" replace=\" were not \"/>\n" +
            "      <substitute find=\" weren't \" replace=\" were not \"/>\n" +
            "      <substitute find=\" werent \" replace=\" were not \"/>\n" +
            "      <substitute find=\" can't \" replace=\" can not \"/>\n" +
            "      <substitute find=\" can t \" replace=\" can not \"/>\n" +
            "      <substitute find=\" cant \" replace=\" can not \"/>\n" +
            "      <substitute find=\" whos \" replace=\" who is \"/>\n" +
            "      <substitute find=\" how's \" replace=\" how is \"/>\n" +
            "      <substitute find=\" how're \" replace=\" how are \"/>\n" +
            "      <substitute find=\" how s \" replace=\" how is \"/>\n" +
            "      <substitute find=\" how'd \" replace=\" how did \"/>\n" +
            "      <substitute find=\" how d \" replace=\" how did \"/>\n" +
            "      <substitute find=\" hows \" replace=\" how is \"/>\n" +
            "      <substitute find=\" whats \" replace=\" what is \"/>\n" +
            "      <substitute find=\" name's \" replace=\" name is \"/>\n" +
            "      <substitute find=\" who's \" replace=\" who is \"/>\n" +
            "      <substitute find=\" who s \" replace=\" who is \"/>\n" +
            "      <substitute find=\" waht's \" replace=\" what is \"/>\n" +
            "      <substitute find=\" what's \" replace=\" what is \"/>\n" +
            "      <substitute find=\" what s \" replace=\" what is \"/>\n" +
            "      <substitute find=\" that's \" replace=\" that is \"/>\n" +
            "      <substitute find=\" there's \" replace=\" there is \"/>\n" +
            "      <substitute find=\" there s \" replace=\" there is \"/>\n" +
            "      <substitute find=\" theres \" replace=\" there is \"/>\n" +
            "      <substitute find=\" thats \" replace=\" that is \"/>\n" +
            "      <substitute find=\" whats \" replace=\" what is \"/>\n" +
            "      <substitute find=\" doesn't \" replace=\" does not \"/>\n" +
            "      <substitute find=\" doesn t \" replace=\" does not \"/>\n" +
            "      <substitute find=\" doesnt \" replace=\" does not \"/>\n" +
            "      <substitute find=\" don't \" replace=\" do not \"/>\n" +
            "      <substitute find=\" don t \" replace=\" do not \"/>\n" +
            "      <substitute find=\" dont \" replace=\" do not \"/>\n" +
            "      <substitute find=\" do nt \" replace=\" do not \"/>\n" +
            "      <substitute find=\" do'nt \" replace=\" do not \"/>\n" +
            "      <substitute find=\" won't \" replace=\" will not \"/>\n" +
            "      <substitute find=\" wont \" replace=\" will not \"/>\n" +
            "      <substitute find=\" won t \" replace=\" will not \"/>\n" +
            "      <substitute find=\" let's \" replace=\" let us \"/>\n" +
            "      <substitute find=\" they're \" replace=\" they are \"/>\n" +
            "      <substitute find=\" they re \" replace=\" they are \"/>\n" +
            "      <substitute find=\" wasn't \" replace=\" was not \"/>\n" +
            "      <substitute find=\" wasn t \" replace=\" was not \"/>\n" +
            "      <substitute find=\" wasnt \" replace=\" was not \"/>\n" +
            "      <substitute find=\" hadn't \" replace=\" had not \"/>\n" +
            "      <substitute find=\" hadn t \" replace=\" had not \"/>\n" +
            "      <substitute find=\" wouldn't \" replace=\" would not \"/>\n" +
            "      <substitute find=\" wouldn t \" replace=\" would not \"/>\n" +
            "      <substitute find=\" wouldnt \" replace=\" would not \"/>\n" +
            "      <substitute find=\" shouldn't \" replace=\" should not \"/>\n" +
            "      <substitute find=\" shouldnt \" replace=\" should not \"/>\n" +
            "      <substitute find=\" favourite \" replace=\" favorite \"/>\n" +
            "      <substitute find=\" colour \" replace=\" color \"/>\n" +
            "      <substitute find=\" we'll \" replace=\" we will \"/>\n" +
            "      <substitute find=\" we ll \" replace=\" we will \"/>\n" +
            "      <substitute find=\" he'll \" replace=\" he will \"/>\n" +
            "      <substitute find=\" he ll \" replace=\" he will \"/>\n" +
            "      <substitute find=\" i'll \" replace=\" I will \"/>\n" +
            "      <substitute find=\" ive \" replace=\" I have \"/>\n" +
            "      <substitute find=\" i've \" replace=\" I have \"/>\n" +
            "      <substitute find=\" i ve \" replace=\" I have \"/>\n" +
            "      <substitute find=\" i'd \" replace=\" I would \"/>\n" +
            "      <substitute find=\" i'm \" replace=\" I am \"/>\n" +
            "      <substitute find=\" i m \" replace=\" I am \"/>\n" +
            "      <substitute find=\" we've \" replace=\" we have \"/>\n" +
            "      <substitute find=\" we're \" replace=\" we are \"/>\n" +
            "      <substitute find=\" she's \" replace=\" she is \"/>\n" +
            "      <substitute find=\" shes \" replace=\" she is \"/>\n" +
            "      <substitute find=\" she'd \" replace=\" she would \"/>\n" +
            "      <substitute find=\" she d \" replace=\" she would \"/>\n" +
            "      <substitute find=\" shed \" replace=\" she would \"/>\n" +
            "      <substitute find=\" he'd \" replace=\" he would \"/>\n" +
            "      <substitute find=\" he d \" replace=\" he would \"/>\n" +
            "      <substitute find=\" hed \" replace=\" he would \"/>\n" +
            "      <substitute find=\" he's \" replace=\" he is \"/>\n" +
            "      <substitute find=\" we ve \" replace=\" we have \"/>\n" +
            "      <substitute find=\" we re \" replace=\" we are \"/>\n" +
            "      <substitute find=\" she s \" replace=\" she is \"/>\n" +
            "      <substitute find=\" he s \" replace=\" he is \"/>\n" +
            "    </correction>\n" +
            "    <protection>\n" +
            "      <substitute find=\".&quot;\" replace=\" &quot;\"/>\n" +
            "      <substitute find=\"?&quot;\" replace=\" &quot;\"/>\n" +
            "      <substitute find=\"!&quot;\" replace=\" &quot;\"/>\n" +
            "      <substitute find=\"{\" replace=\" beginscript \"/>\n" +
            "      <substitute find=\"}\" replace=\" endscript \"/>\n" +
            "      <substitute find=\"/\" replace=\" \"/>\n" +
            "      <substitute find=\"\\\" replace=\" \"/>\n" +
            "      <substitute find=\":0\" replace=\" 0\"/>\n" +
            "      <substitute find=\": 0\" replace=\"  0\"/>\n" +
            "      <substitute find=\":1\" replace=\" 1\"/>\n" +
            "      <substitute find=\": 1\" replace=\"  1\"/>\n" +
            "      <substitute find=\":2\" replace=\" 2\"/>\n" +
            "      <substitute find=\": 2\" replace=\"  2\"/>\n" +
            "      <substitute find=\":3\" replace=\" 3\"/>\n" +
            "      <substitute find=\": 3\" replace=\"  3\"/>\n" +
            "      <substitute find=\":4\" replace=\" 4\"/>\n" +
            "      <substitute find=\": 4\" replace=\"  4\"/>\n" +
            "      <substitute find=\":5\" replace=\" 5\"/>\n" +
            "      <substitute find=\": 5\" replace=\"  5\"/>\n" +
            "      <substitute find=\".0\" replace=\"p0\"/>\n" +
            "      <substitute find=\".1\" replace=\"p1\"/>\n" +
            "      <substitute find=\".2\" replace=\"p2\"/>\n" +
            "      <substitute find=\".3\" replace=\"p3\"/>\n" +
            "      <substitute find=\".4\" replace=\"p4\"/>\n" +
            "      <substitute find=\".5\" replace=\"p5\"/>\n" +
            "      <substitute find=\".6\" replace=\"p6\"/>\n" +
            "      <substitute find=\".7\" replace=\"p7\"/>\n" +
            "      <substitute find=\".8\" replace=\"p8\"/>\n" +
            "      <substitute find=\".9\" replace=\"p9\"/>\n" +
            "      <substitute find=\" dr. \" replace=\" Dr \"/>\n" +
            "      <substitute find=\" dr.w\" replace=\" Dr w\"/>\n" +
            "      <substitute find=\" dr . \" replace=\" Dr \"/>\n" +
            "      <substitute find=\" mr. \" replace=\" Mr \"/>\n" +
            "      <substitute find=\" mrs. \" replace=\" Mrs \"/>\n" +
            "      <substitute find=\" st. \" replace=\" St \"/>\n" +
            "      <substitute find=\"www.\" replace=\" www \"/>\n" +
            "      <substitute find=\" botspot.\" replace=\" botspot dot \"/>\n" +
            "      <substitute find=\" amused.com\" replace=\" amused dot com \"/>\n" +
            "      <substitute find=\" whatis.\" replace=\" whatis dot \"/>\n" +
            "      <substitute find=\".com \" replace=\" com \"/>\n" +
            "      <substitute find=\".net \" replace=\" net \"/>\n" +
            "      <substitute find=\".org \" replace=\" dot org \"/>\n" +
            "      <substitute find=\".edu \" replace=\" dot edu \"/>\n" +
            "      <substitute find=\".uk \" replace=\" dot uk \"/>\n" +
            "      <substitute find=\".jp \" replace=\" dot jp \"/>\n" +
            "      <substitute find=\".au \" replace=\" dot au \"/>\n" +
            "      <substitute find=\".co \" replace=\" dot co \"/>\n" +
            "      <substitute find=\".ac \" replace=\" dot ac \"/>\n" +
            "      <substitute find=\" o.k. \" replace=\" ok \"/>\n" +
            "      <substitute find=\" o. k. \" replace=\" ok \"/>\n" +
            "      <substitute find=\" l.l. \" replace=\" l l \"/>\n" +
            "      <substitute find=\" p.s. \" replace=\" ps \"/>\n" +
            "      <substitute find=\" alicebot \" replace=\" ALICE \"/>\n" +
            "      <substitute find=\" a l i c e \" replace=\" ALICE \"/>\n" +
            "      <substitute find=\" a.l.i.c.e. \" replace=\" ALICE \"/>\n" +
            "      <substitute find=\" a.l.i.c.e \" replace=\" ALICE \"/>\n" +
            "      <substitute find=\" i.c.e \" replace=\" i c e \"/>\n" +
            "      <substitute find=\" e l v i s \" replace=\" ELVIS \"/>\n" +
            "      <substitute find=\" e.l.v.i.s. \" replace=\" ELVIS \"/>\n" +
            "      <substitute find=\" e.l.v.i.s \" replace=\" ELVIS \"/>\n" +
            "      <substitute find=\" v.i.s \" replace=\" v i s \"/>\n" +
            "      <substitute find=\" h a l \" replace=\" hal \"/>\n" +
            "      <substitute find=\" h.a.l. \" replace=\" hal \"/>\n" +
            "      <substitute find=\" u s a \" replace=\" USA \"/>\n" +
            "      <substitute find=\" u. s. a. \" replace=\" USA \"/>\n" +
            "      <substitute find=\" u.s.a. \" replace=\" USA \"/>\n" +
            "      <substitute find=\" u.s. \" replace=\" USA \"/>\n" +
            "      <substitute find=\" ph.d. \" replace=\" PhD \"/>\n" +
            "      <substitute find=\" a.\" replace=\" a \"/>\n" +
            "      <substitute find=\" b.\" replace=\" b \"/>\n" +
            "      <substitute find=\" c.\" replace=\" c \"/>\n" +
            "      <substitute find=\" d.\" replace=\" d \"/>\n" +
            "      <substitute find=\" e.\" replace=\" e \"/>\n" +
            "      <substitute find=\" f.\" replace=\" f \"/>\n" +
            "      <substitute find=\" g.\" replace=\" g \"/>\n" +
            "      <substitute find=\" h.\" replace=\" h \"/>\n" +
            "      <substitute find=\" i.\" replace=\" i \"/>\n" +
            "      <substitute find=\" j.\" replace=\" j \"/>\n" +
            "      <substitute find=\" k.\" replace=\" k \"/>\n" +
            "      <substitute find=\" l.\" replace=\" l \"/>\n" +
            "      <substitute find=\" m.\" replace=\" m \"/>\n" +
            "      <substitute find=\" n.\" replace=\" n \"/>\n" +
            "      <substitute find=\" p.\" replace=\" p \"/>\n" +
            "      <substitute find=\" o.\" replace=\" o \"/>\n" +
            "      <substitute find=\" q.\" replace=\" q \"/>\n" +
            "      <substitute find=\" r.\" replace=\" r \"/>\n" +
            "      <substitute find=\" s.\" replace=\" s \"/>\n" +
            "      <substitute find=\" t.\" replace=\" t \"/>\n" +
            "      <substitute find=\" u.\" replace=\" u \"/>\n" +
            "      <substitute find=\" v.\" replace=\" v \"/>\n" +
            "      <substitute find=\" x.\" replace=\" x \"/>\n" +
            "      <substitute find=\" y.\" replace=\" y \"/>\n" +
            "      <substitute find=\" w.\" replace=\" w \"/>\n" +
            "      <substitute find=\" z.\" replace=\" z \"/>\n" +
            "      <substitute find=\".aiml\" replace=\" aiml\"/>\n" +
            "      <substitute find=\".html\" replace=\" html\"/>\n" +
            "      <substitute find=\".shtml\" replace=\" shtml\"/>\n" +
            "      <substitute find=\".jar\" replace=\" jar\"/>\n" +
            "      <substitute find=\".zip\" replace=\" zip\"/>\n" +
            "      <substitute find=\", but \" replace=\".  \"/>\n" +
            "      <substitute find=\", and \" replace=\".     \"/>\n" +
            "      <substitute find=\",and \"  replace=\".    \"/>\n" +
            "      <substitute find=\",but \" replace=\".  \"/>\n" +
            "      <substitute find=\"  but \" replace=\".  \"/>\n" +
            "      <substitute find=\"  and \" replace=\".  \"/>\n" +
            "      <substitute find=\", i \" replace=\".  I \"/>\n" +
            "      <substitute find=\", you \" replace=\".  you \"/>\n" +
            "      <substitute find=\",i \" replace=\".  I \"/>\n" +
            "      <substitute find=\",you \" replace=\".  you \"/>\n" +
            "      <substitute find=\", what \" replace=\".  what \"/>\n" +
            "      <substitute find=\",what \" replace=\".  what \"/>\n" +
            "      <substitute find=\", do \" replace=\".  do \"/>\n" +
            "      <substitute find=\",do \" replace=\".  do \"/>\n" +
            "    </protection>\n" +
            "  </input>\n" +
            "  <gender>\n" +
            "    <substitute find=\" he \" replace=\"she\"/>\n" +
            "    <substitute find=\" she \" replace=\"he\"/>\n" +
            "    <substitute find=\" to him \" replace=\"to her\"/>\n" +
            "    <substitute find=\" for him \" replace=\"for her\"/>\n" +
            "    <substitute find=\" with him \" replace=\"with her\"/>\n" +
            "    <substitute find=\" on him \" replace=\"on her\"/>\n" +
            "    <substitute find=\" in him \" replace=\"in her\"/>\n" +
            "    <substitute find=\" to her \" replace=\"to him\"/>\n" +
            "    <substitute find=\" for her \" replace=\"for him\"/>\n" +
            "    <substitute find=\" with her \" replace=\"with him\"/>\n" +
            "    <substitute find=\" on her \" replace=\"on him\"/>\n" +
            "    <substitute find=\" in her \" replace=\"in him\"/>\n" +
            "    <substitute find=\" his \" replace=\"her\"/>\n" +
            "    <substitute find=\" her \" replace=\"his\"/>\n" +
            "    <substitute find=\" him \" replace=\"her\"/>\n" +
            "  </gender>\n" +
            "  <person>\n" +
            "    <substitute find=\" I was \" replace=\"he or she was\"/>\n" +
            "    <substitute find=\" he was \" replace=\"I was\"/>\n" +
            "    <substitute find=\" she was \" replace=\"I was\"/>\n" +
            "    <substitute find=\" I am \" replace=\"he or she is\"/>\n" +
            "    <substitute find=\" I \" replace=\"he or she\"/>\n" +
            "    <substitute find=\" he \" replace=\"I\"/>\n" +
            "    <substitute find=\" she \" replace=\"I\"/>\n" +
            "    <substitute find=\" me \" replace=\"him or her\"/>\n" +
            "    <substitute find=\" him \" replace=\"me\"/>\n" +
            "    <substitute find=\" her \" replace=\"me\"/>\n" +
            "    <substitute find=\" my \" replace=\"his or her\"/>\n" +
            "    <substitute find=\" myself \" replace=\"him or herself\"/>\n" +
            "    <substitute find=\" mine \" replace=\"his or hers\"/>\n" +
            "  </person>\n" +
            "  <person2>\n" +
            "    <substitute find=\" with you \" replace=\"with me\"/>\n" +
            "    <substitute find=\" with me \" replace=\"with you\"/>\n" +
            "    <substitute find=\" to you \" replace=\"to me\"/>\n" +
            "    <substitute find=\" to me \" replace=\"to you\"/>\n" +
            "    <substitute find=\" of you \" replace=\"of me\"/>\n" +
            "    <substitute find=\" of me \" replace=\"of you\"/>\n" +
            "    <substitute find=\" for you \" replace=\"for me\"/>\n" +
            "    <substitute find=\" for me \" replace=\"for you\"/>\n" +
            "    <substitute find=\" give you \" replace=\"give me\"/>\n" +
            "    <substitute find=\" give me \" replace=\"give you\"/>\n" +
            "    <substitute find=\" giving you \" replace=\"giving me\"/>\n" +
            "    <substitute find=\" giving me \" replace=\"giving you\"/>\n" +
            "    <substitute find=\" gave you \" replace=\"gave me\"/>\n" +
            "    <substitute find=\" gave me \" replace=\"gave you\"/>\n" +
            "    <substitute find=\" make you \" replace=\"make me\"/>\n" +
            "    <substitute find=\" make me \" replace=\"make you\"/>\n" +
            "    <substitute find=\" made you \" replace=\"made me\"/>\n" +
            "    <substitute find=\" made me \" replace=\"made you\"/>\n" +
            "    <substitute find=\" take you \" replace=\"take me\"/>\n" +
            "    <substitute find=\" take me \" replace=\"take you\"/>\n" +
            "    <substitute find=\" save you \" replace=\"save me\"/>\n" +
            "    <substitute find=\" save me \" replace=\"save you\"/>\n" +
            "    <substitute find=\" tell you \" replace=\"tell me\"/>\n" +
            "    <substitute find=\" tell me \" replace=\"tell you\"/>\n" +
            "    <substitute find=\" telling you \" replace=\"telling me\"/>\n" +
            "    <substitute find=\" telling me \" replace=\"telling you\"/>\n" +
            "    <substitute find=\" told you \" replace=\"told me\"/>\n" +
            "    <substitute find=\" told me \" replace=\"told you\"/>\n" +
            "    <substitute find=\" are you \" replace=\"am I\"/>\n" +
            "    <substitute find=\" am I \" replace=\"are you\"/>\n" +
            "    <substitute find=\" you are \" replace=\"I am\"/>\n" +
            "    <substitute find=\" I am \" replace=\"you are\"/>\n" +
            "    <substitute find=\" you will \" replace=\"I will\"/>\n" +
            "    <substitute find=\" you \" replace=\"me\"/>\n" +
            "    <substitute find=\" me \" replace=\"you\"/>\n" +
            "    <substitute find=\" your \" replace=\"my\"/>\n" +
            "    <substitute find=\" my \" replace=\"your\"/>\n" +
            "    <substitute find=\" yours \" replace=\"mine\"/>\n" +
            "    <substitute find=\" mine \" replace=\"yours\"/>\n" +
            "    <substitute find=\" yourself \" replace=\"myself\"/>\n" +
            "    <substitute find=\" myself \" replace=\"yourself\"/>\n" +
            "    <substitute find=\" I was \" replace=\"you were\"/>\n" +
            "    <substitute find=\" you were \" replace=\"I was\"/>\n" +
            "    <substitute find=\" I am \" replace=\"you are\"/>\n" +
            "    <substitute find=\" you are \" replace=\"I am\"/>\n" +
            "    <substitute find=\" I \" replace=\"you\"/>\n" +
            "    <substitute find=\" me \" replace=\"you\"/>\n" +
            "    <substitute find=\" my \" replace=\"your\"/>\n" +
            "    <substitute find=\" your \" replace=\"my\"/>\n" +
            "  </person2>\n" +
            "</substitutions>";

    /**
     * Each file is checked and written on its own, so a missing file is restored without touching
     * the ones that already exist. Whichever call first needs the "bot/" folder creates it, and
     * the later calls find it present. Nothing is returned, so the caller cannot tell which files
     * were written.
     */
    public static void initAIBotSupportXMLFile() {
        // The context file is tried first. On a fresh install, where neither the bot folder nor
        // any of the files exists, this is the call that takes the mkdirs branch. The splitters
        // and substitutions calls that follow then find the folder in place and take the else
        // branch. If the download path is empty, all three calls return at once and no folder is
        // made.
        createAIBotSupportXMLFile(AIBotContextFileName, AIBotContextStr);
        // This call runs even when writing context.xml failed, because an exception from opening,
        // writing or closing the stream is caught and printed inside createAIBotSupportXMLFile
        // rather than thrown to this method. A write failure in one file leaves the other two to
        // be handled on their own. The next run of this method writes again only the files still
        // missing.
        createAIBotSupportXMLFile(AIBotSplittersFileName, AIBotSplittersStr);
        // The download path is read anew inside this call as well. If the manufacturer info
        // changed its path between the calls, this file would land under a different bot folder
        // than the first two. The substitutions text goes out in one write call like the others,
        // and nothing here runs in the background, so the calling thread waits until the whole
        // text is on disk.
        createAIBotSupportXMLFile(AIBotSubstitutionsFileName, AIBotSubstitutionsStr);
    }

    /**
     * Writes textInfo to <download path>bot/<filename>, but only if that file does not exist yet.
     * An existing file is never opened or compared, whatever its content.
     */
    public static void createAIBotSupportXMLFile(String filename, String textInfo) {
        // The path is read again on every call, so it always reflects the controller's current
        // manufacturer info.
        String androidSDCardDirPath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
        // With no download path there is nowhere to write. The method returns silently, and the
        // caller cannot tell that nothing was created.
        if (CommonUtils.isEmpty(androidSDCardDirPath)) {
            // Returning here skips both the existence check and the folder step, so a call made
            // with an empty path leaves the disk untouched and prints nothing. A later call made
            // once the path is set goes through the full check and writes any file still missing.
            // CommonUtils.isEmpty alone decides what counts as empty, and the string is used
            // exactly as returned, with no trimming.
            return;
        }

        // "bot/" is appended with no separator in front, so the download path must already end
        // with one. For example, "/sdcard/app/" gives "/sdcard/app/bot/context.xml", but
        // "/sdcard/app" would give "/sdcard/appbot/context.xml".
        String dirPath = androidSDCardDirPath + "bot/";
        // If this file already exists, no creation is required
        if (!HttpURLData.fileIsExists(dirPath + filename)) {
            // Building a File object only names the folder and touches nothing on disk. The exists
            // check right after it decides which branch writes: the first branch creates the
            // folder and then writes, the second writes into the folder that is already there.
            // Either way the file path is dirPath + filename again, so the folder and the file
            // always share the same bot prefix.
            File directory = new File(dirPath);
            // mkdirs also creates any missing parent folders. Its result is not checked. If the
            // folders cannot be made, opening the stream below throws, and the catch handles it.
            if (!directory.exists()) {
                // Worked example: with the download path "/sdcard/app/" and neither "/sdcard/app"
                // nor its bot folder present, one mkdirs call makes both levels, and the stream
                // below then opens "/sdcard/app/bot/context.xml". If only "/sdcard/app" exists,
                // mkdirs makes just the bot folder. If the folder appears between the exists check
                // and this call, mkdirs does nothing and the write still goes ahead.
                directory.mkdirs();

                // Both branches write the same bytes. They differ only in whether the folder had
                // to be created first.
                try {
                    // The existence check above means the file is not there at this point, so the
                    // stream creates it rather than overwriting anything.
                    FileOutputStream fos = new FileOutputStream(dirPath + filename);
                    // getBytes() uses the platform default charset. All three texts are pure
                    // ASCII, which UTF-8 and ISO-8859-1 (the encodings the files declare) store as
                    // identical single bytes, so the declarations hold. A non-ASCII character
                    // added to any text would make its bytes depend on the default charset.
                    try {
                        // The whole text goes out in a single write with no buffering layer. Under
                        // an ASCII-compatible default charset, each character becomes one byte and
                        // nothing is added, no byte order mark and no trailing newline. So
                        // context.xml ends up exactly AIBotContextStr.length() bytes long and ends
                        // with its closing root tag.
                        fos.write(textInfo.getBytes());
                    } finally {
                        // close runs whether write returns or throws, so the file handle is
                        // released before the catch below runs its delete. An exception thrown by
                        // close itself also reaches that catch. A file whose bytes were written
                        // but whose close failed is therefore deleted as well, and a later call
                        // writes it again.
                        fos.close();
                    }
                } catch (Exception e) {
                    // A failure is only printed, and the method still returns normally. A partly
                    // written file is removed, so a later call writes it again.
                    e.printStackTrace();
                    // If the stream could not be opened at all, for example because mkdirs could
                    // not make the folder, there is no file to remove. File.delete then returns
                    // false and raises no second error. Its result is not checked, so the method
                    // ends the same way whether or not something was deleted, and the printed
                    // stack trace is the only sign of the failure.
                    new File(dirPath + filename).delete();
                }
            } else {
                // This branch is reached when the bot folder already exists but this file does
                // not. On a fresh install it handles the second and third calls from
                // initAIBotSupportXMLFile. On later runs it handles any of the three files that
                // has been removed from an existing folder. No folder is created or checked again
                // here.
                try {
                    // Same write as the branch above, for the case where the "bot/" folder already
                    // exists.
                    FileOutputStream fos = new FileOutputStream(dirPath + filename);
                    // The inner try with finally pairs the stream's one open with exactly one
                    // close, while the outer catch sees errors from opening, writing and closing
                    // alike. An exception while opening never reaches this inner block, because
                    // the constructor above throws before fos is assigned, so in that case there
                    // is no stream to close.
                    try {
                        // The bytes written here are the same as in the folder-creating branch.
                        // Any change to how the text is turned into bytes, such as naming a
                        // charset in getBytes, has to be made in both branches. Otherwise a file's
                        // bytes would depend on whether its folder existed when it was written.
                        fos.write(textInfo.getBytes());
                    } finally {
                        // Closing happens before the catch runs, which matters because the catch
                        // deletes the same path, so the stream is already released by the time
                        // delete is called. On success the method leaves the else branch right
                        // after this close, and the new file stays in place for the next existence
                        // check to find.
                        fos.close();
                    }
                } catch (Exception e) {
                    // As above, a failure is only printed, and a partly written file is removed.
                    e.printStackTrace();
                    // Without this delete, a file cut short by a failed write would pass the
                    // existence check on every later call and never be replaced, since an existing
                    // file is not opened or compared. Removing it leaves the existence check as
                    // the only test of whether a file needs writing.
                    new File(dirPath + filename).delete();
                }
            }
        }
    }
}
