/*
 * Builds HTTP requests for a set of server endpoints and returns each reply body as an unparsed
 * string. Every public method joins the base address IP, an endpoint path and query parameters,
 * including a numeric type code. It then passes the URL to DownloadXml for a GET, or passes the
 * address plus a form body to DownloadXmlPost. Both helpers first run their text through encoder,
 * which escapes only a few characters, so values travel almost raw. Network failures, timeouts and
 * non-success replies come back as an empty string instead of an exception.
 */
package com.lorriza.g1230ac;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Every member is static and the class has no fields, so no call depends on an earlier one. Each
 * public method blocks the calling thread on network I/O until the reply is read or the timeout
 * expires.
 */
public class DBHandler {

    // Percent-encodes only spaces, apostrophes and parentheses; everything else is passed through.
    public static String encoder(String u) {
        // Example: "O'Neil (2)" becomes "O%27Neil%20%282%29". A '%' is not touched, so text that
        // is already encoded stays as it is, while '&', '=' and '?' keep their role as URL
        // delimiters. A null argument throws NullPointerException at u.length().
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < u.length(); i++) {
            switch (u.charAt(i)) {
                case '(': sb.append("%28"); break;
                case ')': sb.append("%29"); break;
                case ' ': sb.append("%20"); break;
                case '\'':sb.append("%27"); break;
                default:  sb.append(u.charAt(i)); break;
            }
        }
        return sb.toString();
    }

    private static String DownloadXml(String addr) {
        // The default timeout is 10000 ms, used for both the connect and read limits; the Q
        // variants below pass 3000 instead.
        return DownloadXml(addr, 10000);
    }

    private static String DownloadXmlPost(String addr, String str_param) {
        // Same 10000 ms default, but the POST helper applies it only as the read timeout.
        return DownloadXmlPost(addr, str_param, 10000);
    }

    /**
     * Performs a GET and collects the body line by line. It returns "" when the status is not 200
     * or when any exception occurs, so callers cannot tell a failed request from an empty reply.
     */
    private static String DownloadXml(String addr, int timeout) {
        HttpURLConnection conn = null;
        StringBuilder xml = new StringBuilder();
        String line = "";
        // The whole address is encoded, scheme and host included; ':' and '/' are not in the
        // escaped set, so only spaces, apostrophes and parentheses change. This call sits outside
        // the try, so a null addr throws instead of returning "".
        addr = encoder(addr);

        String result = "";

        try {
            URL url = new URL(addr);
            conn = (HttpURLConnection) url.openConnection();
            if (conn != null) {
                // The same limit applies to opening the connection and to each read; exceeding
                // either throws SocketTimeoutException, which the catch below turns into "".
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                // Caching is switched off so repeated identical queries, such as paging or update
                // polls, always reach the server.
                conn.setUseCaches(false);

                // getResponseCode sends the request. For any status other than 200 the body is
                // skipped and the builder stays empty, so the method returns "".
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // InputStreamReader without a charset decodes with the platform default,
                    // whereas the POST helper encodes its body explicitly as UTF-8.
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while((line = br.readLine()) != null) {
                        // readLine drops the original line terminators and every line gets "\n"
                        // appended, so a non-empty result always ends with a newline. Unlike the
                        // POST helper, this result is not trimmed.
                        xml.append(line + "\n");
                    }
                    br.close();
                }
                conn.disconnect();
            }
        } catch (Exception e) {
            // Any failure, including one in the middle of reading, discards the lines collected so
            // far and returns "".
            return result;
        }
        result = xml.toString();

        return result;
    }

    /**
     * Sends str_param as an application/x-www-form-urlencoded POST body. It returns the trimmed
     * reply, or "" if anything throws.
     */
    private static String DownloadXmlPost(String addr, String str_param, int timeout) {
        addr = encoder(addr);
        // The body gets the same limited escaping as the URL: spaces become %20 and apostrophes
        // become %27. '&' and '=' pass through, so they split the body into form fields, and a
        // value containing either one breaks into extra fields.
        str_param = encoder(str_param);

        String result = "";

        try {
            URL url = new URL(addr);
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            // Only the read timeout is set here, so establishing the connection follows the
            // connection's default connect timeout.
            con.setReadTimeout(timeout);
            con.setDoInput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestMethod("POST");
            // setDoOutput(true) must come before getOutputStream; without it, requesting the
            // output stream throws.
            con.setDoOutput(true);

            OutputStream out_stream = con.getOutputStream();
            // The body bytes are written as UTF-8. Closing the stream completes the request before
            // the reply is read.
            out_stream.write(str_param.getBytes("UTF-8"));
            out_stream.flush();
            out_stream.close();

            // For an HTTP error status, getInputStream throws IOException, which lands in the
            // empty catch, so error replies also yield "".
            InputStream is = con.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(is), 8192);
            StringBuffer buff = new StringBuffer();
            String line;
            while ((line = in.readLine())!= null) {
                buff.append(line + "\n");
            }
            in.close();
            con.disconnect();
            // Trimming removes the trailing "\n" added by the loop and any whitespace the server
            // sent around the body.
            return buff.toString().trim();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Asks the server for a short URL for a content page and returns the server's reply. The long
     * page address is built locally and sent along with the identifiers that describe the page.
     */
    public static String makeHTMLgetShortURL(String IP, int ContentType, String dir, String FileName, int contentID,
                                             int instituteID, int studentID){
        // A file name containing "../../" is replaced by "np" plus the content ID; for example,
        // contentID 57 gives "np57". Names with only a single "../" are kept.
        if(FileName.contains("../../")){
            FileName = "np" + contentID;
        }
        String long_url = IP + dir + "/" + FileName + ".cshtml";
        // long_url is placed into the lu parameter without escaping its own ':' and '/'. Those
        // characters are legal in a query, so the whole long address reaches the server inside one
        // parameter value.
        String url = IP + "/mhgsu.cshtml?lu=" + long_url + "&dir=" + dir + "&ct=" + ContentType + "&fname=" + FileName + "&cid=" + contentID + "&iid=" + instituteID + "&sid=" + studentID;
        return DownloadXml(url);
    }

    /**
     * Reads feedback for an institute one page at a time. With bFirst the request carries only the
     * page size. Later pages add dt and cid, the date and content ID of the last row already
     * received, as a cursor.
     */
    public static String SelectFeedbackWithSecurity(String IP, int instituteID, boolean bFirst, int num, String lastdate, int lastContentID, String key){

        String url;
        if(bFirst){
            url = IP + "/slxco.cshtml?type=9100&iid=" + instituteID + "&num=" + num + "&key=" + key;
        }else{
            url = IP + "/slxco.cshtml?type=9101&iid=" + instituteID + "&num=" + num + "&dt=" + lastdate + "&cid=" + lastContentID + "&key=" + key;
        }
        return DownloadXml(url);

    }

    /**
     * Same paging scheme as SelectFeedbackWithSecurity, keyed by manager ID under mid and using
     * its own pair of type codes.
     */
    public static String SelectFeedbackByManagerWithSecurity(String IP, int managerID, boolean bFirst, int num, String lastdate, int lastContentID, String key){

        String url;
        if(bFirst){
            url = IP + "/slxco.cshtml?type=91100&mid=" + managerID + "&num=" + num + "&key=" + key;
        }else{
            url = IP + "/slxco.cshtml?type=91101&mid=" + managerID + "&num=" + num + "&dt=" + lastdate + "&cid=" + lastContentID + "&key=" + key;
        }
        return DownloadXml(url);
    }

    /**
     * Only iLevel 1 and 3 are served; each level has two type codes, and bNameOrder chooses
     * between them. Note that the key goes in parameter k here, while the feedback queries use
     * key.
     */
    public static String SelectInstitutesInfoData(String IP, int instituteID, boolean bNameOrder, String key, int iLevel){
        String url;
        if(iLevel == 1) {
            if (bNameOrder) {
                url = IP + "/slxco.cshtml?type=411&iid=" + instituteID + "&k=" + key;
            }else{
                url = IP + "/slxco.cshtml?type=412&iid=" + instituteID + "&k=" + key;
            }
        }else if(iLevel == 3){
            if (bNameOrder) {
                url = IP + "/slxco.cshtml?type=4111&iid=" + instituteID + "&k=" + key;
            }else{
                url = IP + "/slxco.cshtml?type=4112&iid=" + instituteID + "&k=" + key;
            }
        }else{
            // Any other level returns "" at once, without sending a request.
            return "";
        }
        return DownloadXml(url);
    }

    /**
     * Same level rule as SelectInstitutesInfoData, but with no ordering choice: level 1 uses type
     * 511, level 3 uses 5111, and any other level returns "" with no request.
     */
    public static String SelectInstitutesInfoDataForAttendance(String IP, int instituteID, String key, int iLevel){
        String url;
        if(iLevel == 1) {
            url = IP + "/slxco.cshtml?type=511&iid=" + instituteID + "&k=" + key;
        }else if(iLevel == 3){
            url = IP + "/slxco.cshtml?type=5111&iid=" + instituteID + "&k=" + key;
        }else{
            return "";
        }
        return DownloadXml(url);
    }

    public static String SelectInstitutesStudentCountList(String IP, int instituteID, String key){
        String url = IP + "/slxco.cshtml?type=9111&iid=" + instituteID + "&k=" + key;
        return DownloadXml(url);

    }

    /**
     * Only level 1 issues a request; every other level, including 3, returns "".
     * SelectDivisionInfoByManager covers level 3.
     */
    public static String SelectDivisionInfoByInstitute(String IP, int instituteID, int iLevel){
        String url;
        if(iLevel == 1) {
            url = IP + "/slxco.cshtml?type=13&iid=" + instituteID;
        }else{
            return "";
        }
        return DownloadXml(url);
    }

    /**
     * The mirror of SelectDivisionInfoByInstitute: only level 3 queries, by manager ID; every
     * other level returns "".
     */
    public static String SelectDivisionInfoByManager(String IP, int managerID, int iLevel){
        String url;
        if(iLevel == 3) {
            url = IP + "/slxco.cshtml?type=113&mid=" + managerID;
        }else{
            return "";
        }
        return DownloadXml(url);
    }

    public static String SelectInstituteInfoByManagerKey(String IP, String key, int uID){
        String url = IP + "/slxco.cshtml?type=114&k=" + key;
        return DownloadXml(url);
    }

    public static String SelectInstituteInfoByManagerKeyQ(String IP, String key, int uID){
        // Same query as SelectInstituteInfoByManagerKey, but with a 3000 ms connect and read
        // limit, so a slow server yields "" sooner.
        return DownloadXml(IP + "/slxco.cshtml?type=114&k=" + key, 3000);
    }

    public static String SelectInstituteInfoByKey(String IP, String key, int uID) {
        String url = IP + "/slxco.cshtml?type=14&k=" + key;
        return DownloadXml(url);
    }

    public static String SelectInstituteInfoByKeyQ(String IP, String key, int uID){
        // Short-timeout (3000 ms) form of SelectInstituteInfoByKey.
        return DownloadXml(IP + "/slxco.cshtml?type=14&k=" + key, 3000);
    }

    public static String SelectInstituteInfoOnlyByID(String IP, int instituteID, int uID){
        return DownloadXml(IP + "/slxco.cshtml?type=1441&iid=" + instituteID);
    }

    public static String SelectStudentInfoByKey(String IP, String key, int uID) {
        String url = IP + "/slxco.cshtml?type=10&k=" + key;
        return DownloadXml(url);
    }

    public static String SelectStudentInfoByKeyQ(String IP, String key, int uID){
        // Short-timeout (3000 ms) form of SelectStudentInfoByKey.
        return DownloadXml(IP + "/slxco.cshtml?type=10&k=" + key, 3000);
    }

    public static String InsertStudent(String IP, String key, String name, int divisionID, int instituteID){
        // val is a comma-separated list of single-quoted fields in the order key, name,
        // divisionID. Apostrophes are removed from key and name so they cannot close a field
        // early. Example: key "ab", name "Kim", divisionID 3 give val='ab', 'Kim', '3', which
        // encoder sends as %27ab%27,%20%27Kim%27,%20%273%27.
        String url = IP + "/exif.cshtml?type=400&iid=" + instituteID + "&val='" + key.replace("'", "") + "', '" + name.replace("'", "") + "', '" + divisionID + "'";
        return DownloadXml(url);
    }

    public static String DeleteStudentWithKey(String IP, int studentID, String key){
        String url = IP + "/exdse.cshtml?type=0&sid=" + studentID + "&k=" + key;
        return DownloadXml(url);
    }

    public static String DeleteStudentWithKeySingle(String IP, int studentID, String key, int divisionID){
        // Unlike DeleteStudentWithKey, this form also sends the division ID under did and uses its
        // own type code.
        String url = IP + "/exdse.cshtml?type=90&sid=" + studentID + "&k=" + key + "&did=" + divisionID;
        return DownloadXml(url);
    }

    public static String UpdateStudent(String IP, String name, int divisionID, int studentID){
        // The name loses its apostrophes here, and its spaces become %20 in the helper. Because
        // '&' is not escaped, a name containing '&' would cut the name parameter short.
        String url = IP + "/exuf.cshtml?type=4&name=" + name.replace("'", "") + "&did=" + divisionID + "&sid=" + studentID;
        return DownloadXml(url);
    }

    public static String UpdateStudentName(String IP, String name, int studentID){
        String url = IP + "/exuf.cshtml?type=494&name=" + name.replace("'", "") + "&sid=" + studentID;
        return DownloadXml(url);
    }

    public static String UpdateStudentDivision(String IP, int old_did, int new_did, int studentID){
        // Sends both the old and the new division ID. AddStudentNewDivision sends only the new
        // one, to the insert endpoint instead of the update endpoint.
        String url = IP + "/exuf.cshtml?type=49&did=" + old_did + "&ndid=" + new_did + "&sid=" + studentID;
        return DownloadXml(url);
    }

    public static String AddStudentNewDivision(String IP, int new_did, int studentID){
        String url = IP + "/exif.cshtml?type=49&ndid=" + new_did + "&sid=" + studentID;
        return DownloadXml(url);
    }

    public static String DeleteContentWithSecurity(String IP, int contentID, int contentType, int keyID){
        String url = IP + "/exdse.cshtml?type=1&cid=" + contentID + "&ct=" + contentType + "&kid=" + keyID;
        return DownloadXml(url);
    }

    public static String UpdateContentViewCount(String IP, int ViewCount, int contentID){
        // The value sent is one more than the argument, so callers pass the current count; for
        // example, 41 sends vc=42. An argument of Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
        String url = IP + "/exuf.cshtml?type=2&vc=" + (ViewCount + 1) + "&cid=" + contentID;
        return DownloadXml(url);
    }

    public static String UpdateContentViewCountOnly(String IP, int ViewCount, int contentID){
        // Same increment as UpdateContentViewCount, under type code 22.
        String url = IP + "/exuf.cshtml?type=22&vc=" + (ViewCount + 1) + "&cid=" + contentID;
        return DownloadXml(url);
    }

    public static String SetStudentReadflag(String IP, int studentID){
        String url = IP + "/exuf.cshtml?type=3&sid=" + studentID;
        return DownloadXml(url);
    }

    public static String ResetStudentReadflag(String IP, String date_time, int ContentsCount, int studentID){
        // The literal space after "dt=" is kept and then encoded, so the server receives the date
        // prefixed with %20.
        String url = IP + "/exuf.cshtml?type=5&sid=" + studentID + "&dt= " + date_time;
        return DownloadXml(url);
    }

    public static String ResetMultiStudentReadflag(String IP, String date_time, int ContentsCount, String multi_studentID){
        // Multi-student form of ResetStudentReadflag: the ID list in multi_studentID goes out
        // verbatim under msid, and the same %20 prefix appears before the date.
        String url = IP + "/exuf.cshtml?type=6&msid=" + multi_studentID + "&dt= " + date_time;
        return DownloadXml(url);
    }

    public static String DecreaseStudentContentsCount(String IP, int studentID, int ContentsCount){
        String url = "";
        // The count only chooses the type code (7 when it is zero, 8 otherwise) and is not itself
        // sent.
        if(ContentsCount == 0){
            url = IP + "/exuf.cshtml?type=7&sid=" + studentID;
        }else{
            url = IP + "/exuf.cshtml?type=8&sid=" + studentID;
        }
        return DownloadXml(url);
    }

    public static String ResetStudentSaveCount(String IP, int studentID){
        String url = IP + "/exuf.cshtml?type=88&sid=" + studentID;
        return DownloadXml(url);
    }

    /**
     * Posted rather than sent as a GET, so the title travels in the form body. Only the title has
     * its apostrophes removed; the file name and numbers are inserted as given.
     */
    public static String UpdateContentWithPic(String IP, String title, String filename, int contentID, int instituteID, int morePicCount){

        title = title.replace("'", "");

        String url = IP + "/pexuf.cshtml";
        String str_param = "type=1109&title=" + title + "&fn=" + filename + "&cid=" + contentID + "&iid=" + instituteID + "&more=" + morePicCount;
        return DownloadXmlPost(url, str_param);

    }

    public static String UpdateContentWithoutPic(String IP, String title, int contentID, int instituteID){

        title = title.replace("'", "");

        String url = IP + "/pexuf.cshtml";
        // Same as UpdateContentWithPic but without the fn and more fields, and with its own type
        // code.
        String str_param = "type=110&title=" + title + "&cid=" + contentID + "&iid=" + instituteID;
        return DownloadXmlPost(url, str_param);

    }

    /**
     * Creates one content row for one student through a POST body whose val field holds ten
     * single-quoted values; the seventh is always the literal '0'.
     */
    public static String InsertContent(String IP, int studentID, int instituteID, int divisionID, String title, String date_time, String filename, int contentType, int morePicCount, int bPar){
        title = title.replace("'", "");

        String url = IP + "/pexif.cshtml";
        String str_param = "";
        // A bPar of 0 selects type 104; any other value, negative numbers included, selects 10404
        // with the same val list.
        if(bPar == 0){
            str_param = "type=104&val='" + studentID + "', '" + instituteID + "', '" + divisionID + "', '" + title + "','" + date_time + "','" + filename + "','0','" + contentType + "','" + morePicCount + "'";
        }else{
            str_param = "type=10404&val='" + studentID + "', '" + instituteID + "', '" + divisionID + "', '" + title + "','" + date_time + "','" + filename + "','0','" + contentType + "','" + morePicCount + "'";
        }
        return DownloadXmlPost(url, str_param);

    }

    public static String InsertMultipleContent(String IP, String multi_studentID, int instituteID, int divisionID, String title, String date_time, String filename, int contentType, int morePicCount){
        title = title.replace("'", "");

        String url = IP + "/pexif.cshtml";
        // The student IDs go separately in msid, so val starts with "', '" instead of a quoted
        // student ID; the rest matches InsertContent's order.
        String str_param = "type=105&msid=" + multi_studentID + "&val=', '" + instituteID + "', '" + divisionID + "', '" + title + "','" + date_time + "','" + filename + "','0','" + contentType + "','" + morePicCount + "'";
        return DownloadXmlPost(url, str_param);

    }


    public static String InsertContentSave(String IP, int studentID, int instituteID, int divisionID, String title, String date_time, String filename, int contentType, int morePicCount){
        title = title.replace("'", "");

        String url = IP + "/pexif.cshtml";
        // Same as InsertContent with bPar 0, except that the type code is 80104 and an eleventh
        // quoted value '0' is added at the end.
        String str_param = "type=80104&val='" + studentID + "', '" + instituteID + "', '" + divisionID + "', '" + title + "','" + date_time + "','" + filename + "','0','" + contentType + "','" + morePicCount + "', '0'"  ;
        return DownloadXmlPost(url, str_param);

    }

    public static String InsertMultipleContentSave(String IP, String multi_studentID, int instituteID, int divisionID, String title, String date_time, String filename, int contentType, int morePicCount){
        title = title.replace("'", "");

        String url = IP + "/pexif.cshtml";
        // Multi-student form of InsertContentSave: IDs go in msid, val opens with "', '" and also
        // ends with the extra '0'.
        String str_param = "type=80105&msid=" + multi_studentID + "&val=', '" + instituteID + "', '" + divisionID + "', '" + title + "','" + date_time + "','" + filename + "','0','" + contentType + "','" + morePicCount + "', '0'";
        return DownloadXmlPost(url, str_param);

    }


    public static String UpdateDivisionInfo(String IP, String name, int divisionID){
        String url = IP + "/exuf.cshtml?type=11&name=" + name.replace("'", "") + "&did=" + divisionID;
        return DownloadXml(url);
    }
    public static String SelectWritingHistory(String IP, int num, int instituteID){

        String url = IP + "/slxco.cshtml?type=30&no=" + num + "&iid=" + instituteID;
        return DownloadXml(url);
    }

    public static String SelectWritingHistoryByManagerKey(String IP, int num, String key){

        String url = IP + "/slxco.cshtml?type=300&no=" + num + "&k=" + key;
        return DownloadXml(url);
    }

    public static String InsertDivision(String IP, String name, int instituteID){
        // val holds the division name, stripped of apostrophes, followed by the institute ID, each
        // single-quoted.
        String url = IP + "/exif.cshtml?type=1&val='" + name.replace("'", "") + "', '" + instituteID + "'";
        return DownloadXml(url);
    }

    public static String SelectDivisionIDByName(String IP, int instituteID, String divisionName){
        // The division name is sent as given; the encoder turns its spaces and parentheses into
        // escapes, but '&' inside it is passed through.
        String url = IP + "/ssls.cshtml?type=1&iid=" + instituteID + "&dn=" + divisionName;
        return DownloadXml(url);
    }

    /**
     * Paging: the first request sends only the page size in no. Later requests add cid, the
     * content ID that marks where the previous page stopped.
     */
    public static String SelectBulletinListContentsByInstitute(String IP, int num, int instituteID, boolean bFirst, int contentID){
        String url = "";
        if(bFirst){
            url = IP + "/slxco.cshtml?type=4&no=" + num + "&iid=" + instituteID;
        }else{
            url = IP + "/slxco.cshtml?type=5&no=" + num + "&iid=" + instituteID + "&cid=" + contentID;
        }
        return DownloadXml(url);
    }

    public static String SelectBulletinListContentsByInstituteWithSave(String IP, int num, int instituteID, boolean bFirst, int contentID){
        String url = "";
        if(bFirst){
            url = IP + "/slxco.cshtml?type=80004&no=" + num + "&iid=" + instituteID;
        }else{
            url = IP + "/slxco.cshtml?type=80005&no=" + num + "&iid=" + instituteID + "&cid=" + contentID;
        }
        return DownloadXml(url);
    }

    /**
     * Despite the name, the query is keyed by student ID (sid); the WithSave form below is keyed
     * by division ID (did).
     */
    public static String SelectBulletinListContentsByDivision(String IP, int num, int studentID, boolean bFirst, int contentID){
        String url = "";
        if(bFirst){
            url = IP + "/slxco.cshtml?type=2222&no=" + num + "&sid=" + studentID;
        }else{
            url = IP + "/slxco.cshtml?type=3333&no=" + num + "&sid=" + studentID + "&cid=" + contentID;
        }
        return DownloadXml(url);
    }

    public static String SelectBulletinListContentsByDivisionWithSave(String IP, int num, int divisionID, boolean bFirst, int contentID){
        String url = "";
        if(bFirst){
            url = IP + "/slxco.cshtml?type=80002&no=" + num + "&did=" + divisionID;
        }else{
            url = IP + "/slxco.cshtml?type=80003&no=" + num + "&did=" + divisionID + "&cid=" + contentID;
        }
        return DownloadXml(url);
    }

    public static String SelectContents(String IP, int num, int studentID, boolean bFirst, int contentID){
        String url = "";
        if(bFirst){
            url = IP + "/slxco.cshtml?type=0&no=" + num + "&sid=" + studentID;
        }else{
            url = IP + "/slxco.cshtml?type=1&no=" + num + "&sid=" + studentID + "&cid=" + contentID;
        }
        return DownloadXml(url);
    }

    public static String SelectContentsWithSave(String IP, int num, int studentID, boolean bFirst, int contentID){
        String url = "";
        if(bFirst){
            url = IP + "/slxco.cshtml?type=80000&no=" + num + "&sid=" + studentID;
        }else{
            url = IP + "/slxco.cshtml?type=80001&no=" + num + "&sid=" + studentID + "&cid=" + contentID;
        }
        return DownloadXml(url);
    }

    /**
     * Polls for entries newer than latestContentID for one student; the ID is usually taken from
     * the newest row already held or from MaxContentIDByStudentID.
     */
    public static String SelectUpdatedContents(String IP, int studentID, int latestContentID){
        String url = IP + "/slxco.cshtml?type=6&sid=" + studentID + "&cid=" + latestContentID;
        return DownloadXml(url);
    }

    public static String SelectUpdatedBulletinListContentsByInstitute(String IP, int instituteID, int latestContentID){
        String url = IP + "/slxco.cshtml?type=8&iid=" + instituteID + "&cid=" + latestContentID;
        return DownloadXml(url);
    }

    public static String SelectUpdatedBulletinListContentsByDivision(String IP, int studentID, int latestContentID){
        String url = IP + "/slxco.cshtml?type=7777&sid=" + studentID + "&cid=" + latestContentID;
        return DownloadXml(url);
    }

    public static String GetStudentIDByKey(String IP, String key){
        String url = IP + "/ssls.cshtml?type=2&k=" + key;
        return DownloadXml(url);
    }


    public static String MaxContentIDByStudentID(String IP, int studentID){
        // One of three queries sharing the ssls endpoint, each keyed by a different scope
        // (student, division, institute) and each with its own type code.
        String url = IP + "/ssls.cshtml?type=3&sid=" + studentID;
        return DownloadXml(url);
    }

    public static String MaxContentIDByDivisionID(String IP, int divisionID){
        String url = IP + "/ssls.cshtml?type=4&did=" + divisionID;
        return DownloadXml(url);
    }

    public static String MaxContentIDByInstituteID(String IP, int instituteID){
        String url = IP + "/ssls.cshtml?type=5&iid=" + instituteID;
        return DownloadXml(url);
    }

    public static String GetTimeFromServer(String IP){
        String url = IP + "/gettime.cshtml";
        return DownloadXml(url);
    }

    public static String InsertPushItem(String IP, String key, int studentID, int divisionID, int instituteID){
        // Apostrophes are removed from the key before it is quoted into val, followed by student,
        // division and institute IDs in that order.
        key = key.replace("'", "");
        String url = IP + "/exif.cshtml?type=3&val='" + key + "', '" + studentID + "', '" + divisionID + "', '" + instituteID + "'";
        return DownloadXml(url);
    }

    public static String SwitchPushKeys(String IP, String old_key, String new_key){
        // Both keys go into the query unchanged, so they are subject only to encoder's limited
        // escaping.
        String url = IP + "/exuf.cshtml?type=1222&old_key=" + old_key + "&new_key=" + new_key;
        return DownloadXml(url);
    }

    public static String DeletePushItem(String IP, String key){
        String url = IP + "/exdse.cshtml?type=3&k=" + key;
        return DownloadXml(url);
    }

    public static String DeletePushItemWithSpecific(String IP, String key, int sid){
        // Narrower than DeletePushItem: it also sends the student ID, so the request names one key
        // and one student together.
        String url = IP + "/exdse.cshtml?type=103&k=" + key + "&sid=" + sid;
        return DownloadXml(url);
    }

    public static String SelectPushItemsByStudentID(String IP, int studentID){
        String url = IP + "/slxco.cshtml?type=20&sid=" + studentID;
        return DownloadXml(url);
    }

    public static String UpdatePushItemsDivision(String IP, int newDivisionID, int studentID){
        String url = IP + "/exuf.cshtml?type=12&did=" + newDivisionID + "&sid=" + studentID;
        return DownloadXml(url);

    }



    public static String UpdateFeedback(String IP, String feedback, int contentID){
        // Writes the first feedback field as fb under type 0; UpdateFeedback2 writes a second
        // field as fb2 under type 100. Both strip apostrophes first.
        String url = IP + "/exuf.cshtml?type=0&fb=" + feedback.replace("'", "") + "&cid=" + contentID;
        return DownloadXml(url);
    }

    public static String UpdateFeedback2(String IP, String feedback2, int contentID){
        String url = IP + "/exuf.cshtml?type=100&fb2=" + feedback2.replace("'", "") + "&cid=" + contentID;
        return DownloadXml(url);
    }

    public static String SetFeedbackDate(String IP, String dt, int studentID){
        String url = IP + "/exuf.cshtml?type=1&dt=" + dt + "&sid=" + studentID;
        return DownloadXml(url);
    }

    public static String DelFolder(String IP, int instituteID, int aID, int type){
        // This endpoint spells its parameters iID and aID, unlike the lowercase names used
        // elsewhere; CreateFolder below uses the same three parameters on its own endpoint.
        String url = IP + "/rmember.cshtml?iID=" + instituteID + "&aID=" + aID + "&type=" + type;
        return DownloadXml(url);
    }

    public static String CreateFolder(String IP, int instituteID, int aID, int type){
        String url = IP + "/cmember.cshtml?iID=" + instituteID + "&aID=" + aID + "&type=" + type;
        return DownloadXml(url);
    }

    public static String SelectMacroByInstituteID(String IP, int instituteID){
        String url = IP + "/slxco.cshtml?type=9&iid=" + instituteID;
        return DownloadXml(url);
    }

    public static String DeleteMacro(String IP, int macroID){
        String url = IP + "/exdse.cshtml?type=5&mid=" + macroID;
        return DownloadXml(url);
    }

    public static String InsertMacro(String IP, String macro, int instituteID){
        // Field order in val is institute ID first, then macro text, the reverse of
        // InsertDivision's name-then-ID order.
        String url = IP + "/exif.cshtml?type=2&val='" + instituteID + "', '" + macro.replace("'", "") + "'";
        return DownloadXml(url);
    }

    public static String UpdateMacro(String IP, String macro, int macroID){
        String url = IP + "/exuf.cshtml?type=13&mc=" + macro.replace("'", "") + "&mid=" + macroID;
        return DownloadXml(url);
    }

    public static String GetMacroIDByInstituteID(String IP, int instituteID){
        String url = IP + "/ssls.cshtml?type=6&iid=" + instituteID;
        return DownloadXml(url);
    }

    public static String DelImages(String IP, String dir, String fname){
        // Directory and file name are passed as given under dir and fname.
        String url = IP + "/rpic.cshtml?dir=" + dir + "&fname=" + fname;
        return DownloadXml(url);
    }

    /**
     * Paging over an info list filtered by infoType: the first page sends only no and intype, and
     * later pages add inid, the last info ID received.
     */
    public static String SelectInfoListByType(String IP, int num, int infoType, boolean bFirst, int infoID){
        String url = "";
        if(bFirst){
            url = IP + "/slxco.cshtml?type=31&no=" + num + "&intype=" + infoType;
        }else{
            url = IP + "/slxco.cshtml?type=32&no=" + num + "&intype=" + infoType + "&inid=" + infoID;
        }
        return DownloadXml(url);
    }

    public static String SelectManagerInfoList(String IP, int instituteID, String instituteKey){
        // SelectManagerInfoList and SelectManagerList send the same parameters and differ only in
        // type code (40 versus 41).
        String url = IP + "/slxco.cshtml?type=40&iid=" + instituteID + "&key=" + instituteKey;
        return DownloadXml(url);
    }

    public static String SelectManagerList(String IP, int instituteID, String instituteKey){
        String url = IP + "/slxco.cshtml?type=41&iid=" + instituteID + "&key=" + instituteKey;
        return DownloadXml(url);
    }

    public static String DeleteManager(String IP, int managerID, int instituteID, String instituteKey){
        String url = IP + "/exdse.cshtml?type=10&mid=" + managerID + "&iid=" + instituteID + "&key=" + instituteKey;
        return DownloadXml(url);
    }

    public static String DeleteMapping(String IP, int mappingID){
        String url = IP + "/exdse.cshtml?type=11&mpid=" + mappingID;
        return DownloadXml(url);
    }

    public static String DeleteMappingsByDivision(String IP, int divisionID){
        String url = IP + "/exdse.cshtml?type=12&did=" + divisionID;
        return DownloadXml(url);
    }

    public static String DeleteDivision(String IP, int divisionID, String key){
        String url = IP + "/exdse.cshtml?type=20&did=" + divisionID + "&key=" + key;
        return DownloadXml(url);
    }

    public static String InsertManager(String IP, String managerName, String managerKey, int instituteID){
        // The name comes URL-encoded from ManagerManageActivity, so an apostrophe in it reads %27.
        String url = IP + "/exif.cshtml?type=10&val='" + managerName.replace("'", "").replace("%27", "") + "', '" + managerKey + "', '" + instituteID + "'";
        return DownloadXml(url);
    }

    public static String InsertMapping(String IP, int managerID, int divisionID, String divisionName){
        // The division name is inserted into val without removing apostrophes, unlike the other
        // insert methods.
        String url = IP + "/exif.cshtml?type=11&val='" + managerID + "', '" + divisionID + "', '" + divisionName + "'";
        return DownloadXml(url);
    }

    public static String UpdateManager(String IP, int managerID, String managerName, String managerKey){
        String url = IP + "/exuf.cshtml?type=20&mid=" + managerID + "&name=" + managerName + "&key=" + managerKey;
        return DownloadXml(url);
    }

    public static String SelectMemo(String IP, int studentID, int instituteID){
        String url = IP + "/slxco.cshtml?type=90&sid=" + studentID + "&iid=" + instituteID;
        return DownloadXml(url);
    }

    public static String UpdateMemo(String IP, String memo, int studentID, int instituteID){
        // The memo text is sent as given under m, after student and institute IDs.
        String url = IP + "/exuf.cshtml?type=90&sid=" + studentID + "&iid=" + instituteID + "&m=" + memo;
        return DownloadXml(url);
    }

    public static String SelectAttendanceByStudentIDandYearMonth(String IP, int studentID, int instituteID, int year, int month){
        String url = IP + "/slxco.cshtml?type=505&sid=" + studentID + "&iid=" + instituteID + "&year=" + year + "&month=" + month;
        return DownloadXml(url);
    }

    public static String InsertAttendanceWithDate(String IP, String studentIDs, int instituteID, String aDate, int type, String memo){
        // studentIDs goes out verbatim in msid, and val starts with "', '" as in
        // InsertMultipleContent. The institute ID and date also appear again as separate iid and
        // date parameters after val.
        String url = IP + "/exif.cshtml?type=5050&msid=" + studentIDs + "&val=', '" + instituteID + "', '" + aDate + "','" + type + "','" + memo.replace("'", "") + "'&iid=" + instituteID + "&date=" + aDate;
        return DownloadXml(url);
    }

    public static String DeleteAttendance(String IP, String aDate, int studentID, int instituteID){
        // Removes attendance by date, student and institute instead of by an attendance ID;
        // UpdateAttendance below addresses a row by its ID.
        String url = IP + "/exdse.cshtml?type=505&sid=" + studentID + "&iid=" + instituteID + "&date=" + aDate;
        return DownloadXml(url);
    }

    public static String UpdateAttendance(String IP, int attendanceID, String memo, int type){
        String url = IP + "/exuf.cshtml?type=50&aid=" + attendanceID + "&m=" + memo.replace("'", "") + "&t=" + type;
        return DownloadXml(url);
    }

    public static String SelectScheduleByDivisionIDandInstituteIDandYearMonth(String IP, int divisionID, int instituteID, int year, int month){
        String url = IP + "/slxco.cshtml?type=51&did=" + divisionID + "&iid=" + instituteID + "&year=" + year + "&month=" + month;
        return DownloadXml(url);
    }

    public static String SelectScheduleByDivisionIDandInstituteIDandYearMonthDay(String IP, int divisionID, int instituteID, int year, int month, int day){
        String url = IP + "/slxco.cshtml?type=52&did=" + divisionID + "&iid=" + instituteID + "&year=" + year + "&month=" + month + "&day=" + day;
        return DownloadXml(url);
    }

    public static String InsertScheduleWithDate(String IP, int divisionID, int instituteID, String sDate, String memo){
        // val quotes division, institute, date and memo, with apostrophes removed from the memo.
        // Division, institute and date are repeated as did, iid and date.
        String url = IP + "/exif.cshtml?type=51&val='" + divisionID + "', '" + instituteID + "', '" + sDate + "','" + memo.replace("'", "") + "'&did=" + divisionID + "&iid=" + instituteID + "&date=" + sDate;
        return DownloadXml(url);
    }

    public static String DeleteSchedule(String IP, int scheduleID, int divisionID, int instituteID, String memo_or){
        // The schedule ID is sent under aid, together with division, institute and the memo_or
        // text as mor.
        String url = IP + "/exdse.cshtml?type=52&did=" + divisionID + "&iid=" + instituteID + "&aid=" + scheduleID + "&mor=" + memo_or;
        return DownloadXml(url);
    }

    public static String DeleteScheduleByDate(String IP, String scheduleDate, int divisionID, int instituteID, String memo_or){
        // Like DeleteSchedule, but it targets a date under sdate instead of a schedule ID.
        String url = IP + "/exdse.cshtml?type=952&did=" + divisionID + "&iid=" + instituteID + "&sdate=" + scheduleDate + "&mor=" + memo_or;
        return DownloadXml(url);
    }

    public static String DeleteScheduleByDivision(String IP, int divisionID, int instituteID){
        String url = IP + "/exdse.cshtml?type=53&did=" + divisionID + "&iid=" + instituteID;
        return DownloadXml(url);
    }

    public static String UpdateSchedule(String IP, int scheduleID, String memo, String memo_or){
        // Both memo and memo_or lose their apostrophes here; UpdateScheduleByDate does the same
        // but selects rows by sdate.
        String url = IP + "/exuf.cshtml?type=51&sid=" + scheduleID + "&m=" + memo.replace("'", "") + "&mor=" + memo_or.replace("'", "");
        return DownloadXml(url);
    }

    public static String UpdateScheduleByDate(String IP, String scheduleDate, String memo, String memo_or){
        String url = IP + "/exuf.cshtml?type=951&sdate=" + scheduleDate + "&m=" + memo.replace("'", "") + "&mor=" + memo_or.replace("'", "");
        return DownloadXml(url);
    }

    public static String dopush(String IP, int targetType, String type, String msg, String target){
        // targetType goes under ty and target under akey; message text is sent as given, so it
        // depends on encoder alone for escaping.
        String url = IP + "/dopush.cshtml?ty=" + targetType + "&type=" + type + "&msg=" + msg + "&akey=" + target;
        return DownloadXml(url);
    }

    public static String dopush_to_admin(String IP, int ty, String type, String msg, int studentID, int instituteID){
        // Variant addressed by student and institute IDs instead of a target key.
        String url = IP + "/dopush_to_admin.cshtml?ty=" + ty + "&type=" + type + "&msg=" + msg + "&sid=" + studentID + "&iid=" + instituteID;
        return DownloadXml(url);
    }

    public static String UpdateContentSave(String IP, int contentID, int instituteID){
        // Marks a content item by ID and institute under type 80000 on the update endpoint; the
        // same number is a different request on the select endpoint.
        String url = IP + "/exuf.cshtml?type=80000&cid=" + contentID + "&iid=" + instituteID;
        return DownloadXml(url);
    }

    public static String SelectAdditionalStudentInfo(String IP, int studentID, String studentKey){
        String url = IP + "/slxco.cshtml?type=6500&sid=" + studentID + "&skey=" + studentKey;
        return DownloadXml(url);
    }

    /**
     * Paging over one student's messages: the first page sends no, and later pages add messageid,
     * the last message ID already received.
     */
    public static String SelectQnaByStudent(String IP, int studentID, int instituteID, boolean bFirst, int lastMessageID, int num){
        String url = "";
        if(bFirst){
            url = IP + "/slxco.cshtml?type=120&sid=" + studentID + "&iid=" + instituteID + "&no=" + num;
        }else{
            url = IP + "/slxco.cshtml?type=121&sid=" + studentID + "&iid=" + instituteID + "&no=" + num + "&messageid=" + lastMessageID;
        }
        return DownloadXml(url);
    }

    public static String SelectUpdatedQnaByStudent(String IP, int studentID, int instituteID, int latestMessageID){
        String url = IP + "/slxco.cshtml?type=122&sid=" + studentID + "&iid=" + instituteID + "&messageid=" + latestMessageID;
        return DownloadXml(url);
    }

    /**
     * iLevel 1 treats aID as an institute ID (iid, types 130/131). Any other level treats it as a
     * manager ID (mid, types 1300/1310). Example: iLevel 3 with bFirst false sends
     * type=1310&mid=aID plus the messageid cursor.
     */
    public static String SelectQnaList(String IP, int aID, boolean bFirst, int lastMessageID, int num, int iLevel){
        String url = "";
        if(iLevel == 1){
            if(bFirst){
                url = IP + "/slxco.cshtml?type=130&iid=" + aID + "&no=" + num;
            }else{
                url = IP + "/slxco.cshtml?type=131&iid=" + aID + "&no=" + num + "&messageid=" + lastMessageID;
            }
        }else{
            if(bFirst){
                url = IP + "/slxco.cshtml?type=1300&mid=" + aID + "&no=" + num;
            }else{
                url = IP + "/slxco.cshtml?type=1310&mid=" + aID + "&no=" + num + "&messageid=" + lastMessageID;
            }
        }
        return DownloadXml(url);
    }

    public static String DeleteQna(String IP, int messageID, int studentID, int instituteID){
        String url = IP + "/exdse.cshtml?type=120&messageid=" + messageID + "&sid=" + studentID + "&iid=" + instituteID;
        return DownloadXml(url);
    }

    public static String DeleteQnaOnlyA(String IP, int messageID, int studentID, int instituteID){
        // Uses type 120 like DeleteQna but on the update endpoint, so the request goes to exuf
        // rather than exdse.
        String url = IP + "/exuf.cshtml?type=120&messageid=" + messageID + "&sid=" + studentID + "&iid=" + instituteID;
        return DownloadXml(url);
    }

    public static String InsertQna(String IP, String message, int studentID, int instituteID, int bToInstitute){
        // val quotes message, student ID, institute ID and bToInstitute, in that order.
        String url = IP + "/exif.cshtml?type=99120&val='" + message + "','" + studentID + "','" + instituteID + "','" + bToInstitute + "'";
        return DownloadXml(url);
    }

    public static String InsertQnaAddA(String IP, int messageID, String reply, int studentID, int instituteID){
        // Reply text is sent under re together with the message it answers.
        String url = IP + "/exif.cshtml?type=99121&messageid=" + messageID + "&re=" + reply + "&sid=" + studentID + "&iid=" + instituteID;
        return DownloadXml(url);
    }

    public static String SelectMessageIDByStudentID(String IP, int instituteID, int studentID){
        String url = IP + "/ssls.cshtml?type=120&iid=" + instituteID + "&sid=" + studentID;
        return DownloadXml(url);
    }

    public static String SelectLatestAttendanceByStudentID(String IP, int instituteID, int studentID, int type){
        String url = IP + "/slxco.cshtml?type=542&iid=" + instituteID + "&sid=" + studentID + "&at=" + type;
        return DownloadXml(url);
    }

    public static String SelectContentByContentID(String IP, int contentID){
        String url = IP + "/slxco.cshtml?type=642&cid=" + contentID;
        return DownloadXml(url);
    }

    public static String BlogPost(String IP, int instituteID, int contentID, String akey, String title, int divisionID, int studentID, int type, int contentType){
        // Uses a PHP endpoint under /common instead of the cshtml pages; the title is sent as
        // head.
        String url = IP + "/common/blogpost.php?iid=" + instituteID + "&cid=" + contentID + "&k=" + akey + "&head=" + title + "&did=" + divisionID + "&sid=" + studentID + "&type=" + type + "&ct=" + contentType;
        return DownloadXml(url);
    }

    public static String InsertPayalarms(String IP, String student_IDs, String payamounts, int instituteID, String msg){
        // student_IDs and payamounts are passed verbatim under ids and pas; the message becomes
        // the title parameter.
        String url = IP + "/exif.cshtml?type=40001&iid=" + instituteID + "&ids=" + student_IDs + "&title=" + msg + "&pas=" + payamounts;
        return DownloadXml(url);
    }

    public static String ReadFileList(String IP, int instituteID, int studentID){
        String url = IP + "/getfiles.php?iid=" + instituteID + "&sid=" + studentID;
        return DownloadXml(url);
    }

    public static String SendAskb2(String IP, String sender, String report){
        String url = IP + "/comments_from_customer.php";
        // Sent as a POST body to a PHP endpoint; both values go through encoder before sending.
        String str_param = "sender=" + sender + "&report=" + report;
        return DownloadXmlPost(url, str_param);
    }

    public static String SwitchDivisions(String IP, int instituteID, int divisionID1, int divisionID2, String divisionName1, String divisionName2){
        // Both division IDs and both names are sent in one request, paired by the 1 and 2
        // suffixes.
        String url = IP + "/exuf.cshtml?type=3600&iid=" + instituteID + "&did1=" + divisionID1 + "&did2=" + divisionID2 + "&dname1=" + divisionName1 + "&dname2=" + divisionName2;
        return DownloadXml(url);
    }
}
