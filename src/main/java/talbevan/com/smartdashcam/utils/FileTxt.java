/*
 * Plain-text file helpers: overwrite a file, read its first line as an int, read a whole file into
 * a string, and parse SRT subtitles on top of getStringFromFile. Several methods catch IOException
 * and fall back to false, a partial string or null. convertStreamToString and getStringFromFile
 * throw instead.
 */
package talbevan.com.smartdashcam.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileTxt {
    public static boolean WriteToFile(String data, String path) {
        try {

            // FileWriter without the append flag truncates an existing file, so append() only
            // writes into the emptied file.
            FileWriter fw = new FileWriter(path);
            fw.append(data);
            fw.close();
            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void CreateFile(String path) {
    }

    /**
     * Only the first line is read, and it must parse as a decimal int; "30" gives 30, while "30
     * fps" throws NumberFormatException.
     */
    public static int ReadFile(String path) {
        File file = new File(path);
        String first_line = null;
        try (BufferedReader readers = new BufferedReader(
                    new FileReader(file),2048)) {// Creates an object to read the
            // file
            String line = readers.readLine();
            if (line != null) {
                first_line = line;
            }
        } catch (IOException ioe) {
            // Do nothing
        }
        return Integer.parseInt(first_line.toString());
    }

    public static String ReadFileString(String path) {
        File file = new File(path);
        StringBuilder content = new StringBuilder();
        try {
            BufferedReader readers = new BufferedReader(
                    new FileReader(file),2048);// Creates an object to read the

            String line = null;
            while ((line = readers.readLine()) != null) {
                // Lines are joined with no separator, so a file holding "a\nb" yields "ab";
                // convertStreamToString keeps the newlines.
                content.append(line);
            }
            readers.close();
        } catch (IOException ioe) {
            // Do nothing
        }
        // After a read failure the text gathered so far is returned, possibly "".
        return content.toString();
    }

    public static String convertStreamToString(InputStream is)
            throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            // Every line gets a trailing "\n", the last one included, so "a" comes back as "a\n".
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    public static String getStringFromFile(String filePath) throws Exception {
        File file = new File(filePath);
        FileInputStream fin = new FileInputStream(file);
        //convert stream to string
        String ret = convertStreamToString(fin);
        fin.close();
        return ret;
    }

    /**
     * @param path
     * path of subtitles
     * @return list<String>
     */

    public static ArrayList<String> parse_SRT(String path){
        String res ="" ;
        try {
            res = getStringFromFile(path);
            Utils.LOG(res);
            ArrayList<String> result = new ArrayList<String>();
            // Regular expression to find a subtitle.
            Pattern re = Pattern.compile("(\\d+\\s)" // the subtitle counter
                    + "([\\d:,]+)" // start time
                    + "( --> )" // --> delimiter
                    + "([\\d:,]+)"
                    + "(\\s)"
                    + "(.*)");
            // Group 6 is the text after the time line, and "." stops at a newline, so only the
            // first text line of each cue is kept. For example, "1\n00:00:01,000 -->
            // 00:00:02,000\nHello\nWorld" yields "Hello".
            Matcher m = re.matcher(res);
            while (m.find()) {
                String text = m.group(6);
                Utils.LOG(text);
                result.add(text);
            }
            Utils.LOG("size "+ result.size());
            return result;
        }catch (Exception e){

        }
        // Any failure, such as a missing file, gives null rather than an empty list.
        return null;
    }



    public static void WriteFpsToFile(String string_write, String file_name) {

        try {


            // file_name is treated as a directory; fps.txt inside it is overwritten on each call.
            FileWriter fw = new FileWriter(file_name + "/fps.txt");


            fw.append(string_write);
            fw.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
