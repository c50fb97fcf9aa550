/*
 * Command-line entry point that checks the arguments, loads device settings and closure data
 * through xml, and checks each closure and its e files. It then writes each closure's s file and,
 * if enabled, uploads it encrypted, recording the last uploaded or created Z. When no closures are
 * found and partial mode is on, it builds one upload from partial.tmp, adds a signature hashed
 * from the record signatures plus the previous d file, and restores partial.tmp from a backup copy
 * on failure. State is kept in static fields shared by main, writeResult and DropError. Failures
 * go through DropError, which logs, writes a result code and ends the JVM.
 */
package Alnero.Redirector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class StartForm {


    /**
     * Parsed command-line options; main reads them throughout and writeResult reads DeviceRootPath
     * from it to decide whether a result file is written.
     */
    static argScanner argScan=new argScanner();
    static xml xmlLog=new xml();
    static Boolean xlsCreate=false;
    static Boolean xlsCreateMaster=false;
    static String url="";
    /**
     * Stays 0 when the settings value cannot be parsed; any value above 0 fetches the key, while
     * only exactly 1 (with the device flag) uploads closures.
     */
    static int upload;
    static boolean PartialUpload=false;
    /**
     * Set only when upload is above 0 and the device upload flag is 1, and it must then be 64
     * characters long; otherwise it stays null.
     */
    static String encryptionKey=null;
    static String DeviceSerial=null;
    static String DeviceRootPath=null;
    static xls excel=new xls();
    static int ds=0;
    static String help="syntax :"
            +"java -jar ezprocsyn.jar -d deviceSerial -z zNumber -p DeviceRootPath -x untilZ "
            + "-FromDate \"2016/01/26 14:19:00\" -ToDate \"2016/01/27 13:14:00\" -sort -i -partial -wait";
    /**
     * The "$os" token is filled in by functions.getOS before the banner is printed.
     */
    static String startup="Alnero ezprocsyn version 4.0.12 $os, <C> 2015-20 Alnero SA";




    public static void main(String[] args) {


        startup=functions.getOS(startup);
        System.out.println(startup);
        try {
            // On Unix a helper program in the working directory is started without waiting for it,
            // and a launch failure is ignored.
            if (functions.isUnix()){Runtime.getRuntime().exec("./sbilux -r check");}
        } catch (IOException ex) {
        }
        // With fewer than two arguments DropError(0) logs the help text; because the code is 0,
        // the +100 Unix offset is skipped and the process exits with status 0.
        if (args.length>=2) {
            argScan.readARGS(args);
            // -d is required and -z must be positive, because argScanner leaves operatingZ at 0
            // when -z is absent or not numeric.
            if (argScan.operatingDevice==null || argScan.operatingDevice.isEmpty()) DropError(1,null);
            if (argScan.operatingZ<=0) DropError(2, null);
            PartialUpload=argScan.PartialUpload;
            DeviceSerial=argScan.operatingDevice;

            // A -p path overrides the settings; otherwise the root path read by xmlLog.Build is
            // taken, which is why Build runs before the fallback.
            if (argScan.DeviceRootPath!=null)DeviceRootPath=argScan.DeviceRootPath;
            xmlLog.Build(DeviceSerial, argScan.operatingZ,argScan.DeviceRootPath);
            url=xmlLog.url;
            if (DeviceRootPath==null)DeviceRootPath=xmlLog.deviceRootPath;
            File devroot = new File(DeviceRootPath);
            // The logger path is set before the directory check so that even error 16 is logged
            // under the chosen root.
            logger.setPath(DeviceRootPath);
            if (!devroot.isDirectory()) DropError(16, null);

            // upload is retrieved from the XML stored settings
            try {
                upload=Integer.parseInt(xmlLog.upload);
            }catch(Exception ex)
            {
                System.out.println("Cannot Read Upload Flag!, Assuming 0");
            }

            // X-report mode finishes and exits here, before any wait, closure retrieval, upload or
            // sorting.
            if(argScan.isXreport){
                functions.XReport(argScan.operatingZ,argScan.UntilZ,xmlLog.deviceRootPath,argScan.FromDate,argScan.ToDate );
                System.exit(0);
            }
            if (argScanner.wait){
                try {
                    // Multiplying by 1000L makes the product long, so a large waitseconds value
                    // cannot overflow int.
                    Thread.sleep(xmlLog.waitseconds*1000L);
                } catch (InterruptedException ex) {
                }
            }
            // A negative result aborts with code 25 and carries the negative value as the message
            // text.
            int closureXMLResult=xmlLog.RetrieveAlneroFESXML(PartialUpload);
            if(closureXMLResult<0){
                DropError(25,String.valueOf(closureXMLResult));
            }
            //locate any e.txt file from edata.txt if exist
            functions.LocateEfiles(xmlLog.closures,DeviceRootPath);
            // First pass only checks: any e-file error aborts unless -i was given, and a closure
            // error 15 (e-file count differs from dailySigns) is cleared by -i instead of
            // aborting.
            for (closure _clos:xmlLog.closures){
                // in case there are e files and its wasnot opened or not existent - refer to function LocateEfiles
                if (_clos.eFiles !=null && !argScan.IgnoreMissingE){
                    for (eFile _efile: _clos.eFiles){
                        if (_efile.errorCode>0){
                            if (_efile.eFile!=null){
                                DropError(_efile.errorCode,_efile.eFile.getName());
                            }else{
                                DropError(_efile.errorCode,"");
                            }
                        }
                    }
                }
                //if the closure missing files then return the closure as failed
                if (_clos.errorCode>0)
                {
                    if (_clos.errorCode==15)
                    {
                        if (argScan.IgnoreMissingE){
                            _clos.errorCode=0;
                        }else{
                            // For example closure 12 with 3 e files but 4 daily signs gives
                            // "Closure 12 Has 3 e.txt Files While 4 Are Expected".
                            DropError(15,"Closure "+String.valueOf(_clos.id)+" Has "+String.valueOf(_clos.eFiles.size())+" e.txt Files While "+String.valueOf(_clos.dailySigns)+" Are Expected");
                        }
                    }else{
                        DropError(_clos.errorCode,Integer.toString(_clos.id));
                    }
                }
            }
            if (upload>0)
            {
                if (xmlLog.deviceUpload==1)
                {
                    //******** Obtain the upload Key *********//
                    encryptionKey=file.getEncryptionKey(DeviceSerial);
                    // A key of any other length exits with code 30 and the actual length as text.
                    if (encryptionKey.length()!=64) DropError(30, String.valueOf(encryptionKey.length()));
                }

            }

        }
        else{
            DropError(0, null);
        }


        // Second pass builds the files for each closure in list order, so each closure's d
        // signature is ready before the next one uses it.
        for (closure _clos:xmlLog.closures){
            //created  xls files, if needed
            logger.setz(_clos.id);
            logger.setC(_clos.cFile.getName());
            String newDsig=_clos.construct_D_File();
            int CurrentIndex=xmlLog.closures.indexOf(_clos);
            // The d signature is chained forward only to a directly consecutive Z: for closures
            // 12, 13, 15 the list passes 12 to 13, but 13's data is not passed to 15.
            if( xmlLog.closures.size()>CurrentIndex+1)
            {
                if (xmlLog.closures.get(CurrentIndex+1).id==_clos.id+1)
                {
                    xmlLog.closures.get(CurrentIndex+1).dPrevious=_clos.dCurrent;
                    xmlLog.closures.get(CurrentIndex+1).dPrevious_Data=newDsig;
                }
            }
            // The error code is checked again after the D file is built, so a failure recorded
            // during construction still stops the run here.
            if (_clos.errorCode>0){
                DropError(_clos.errorCode,Integer.toString(_clos.id));
            }
            try {
                // construct for a poseible End of Line in S.txt
                _clos.eData.add("");
                // writing the eDataList
                file.writeToFile(_clos.sFile, _clos.eData,true);
                if (upload==1 && xmlLog.deviceUpload==1)
                {
                    //******** Uploading File to server ************* //
                    String Eresult=file.writeEncryptedFile(_clos.sFile, encryptionKey, _clos.id, url, upload ,xmlLog);
                    System.gc();

                    // For closure 20 this stores 18 as the last uploaded Z and exits with code 41
                    // and text "18", leaving later closures unprocessed.
                    if(Eresult.contains("Missing Previous"))
                    {
                        xmlLog.setLastUploadedOnly(_clos.id-2);
                        DropError(41,String.valueOf(_clos.id-2));
                    }else if(Eresult.equals("ok") || Eresult.contains("Z Already Commited")){
                        xmlLog.setLastUploaded(_clos.id);
                        xmlLog.setLastPost(new Date());
                        logger.setSuccess(true);
                        logger.writeLog();
                        System.out.println("Closure Upload ("+Eresult+"):"+String.valueOf(_clos.id));
                    }
                    else
                    {
                        // upload didn't complete, the closure files are kept

                        _clos.sFile.renameTo(new File(_clos.sFile.getAbsolutePath().replace("_su.txt","_s.txt")));
                        if (xlsCreate){
                            if (xlsCreateMaster)excel.setCreateMaster(true);
                            excel.setInput(_clos.eData);
                            excel.setOutputFile(_clos.sFile.getAbsolutePath().replace("_su.txt","_s.xls"));
                            excel.exportXLS();
                        }
                        DropError(47,Eresult);
                    }
                }else
                {
                    // Without upload the closure only counts as created, recorded through
                    // setLastCreated rather than setLastUploaded.
                    logger.setSuccess(true);
                    logger.writeLog();
                    xmlLog.setLastCreated(_clos.id);
                    System.out.println("Files Created For Closure(z): "+String.valueOf(_clos.id));

                }

                // returning file back to _s.txt
                _clos.sFile.renameTo(new File(_clos.sFile.getAbsolutePath().replace("_su.txt","_s.txt")));
                if (xlsCreate){
                    if (xlsCreateMaster)excel.setCreateMaster(true);
                    excel.setInput(_clos.eData);
                    excel.setOutputFile(_clos.sFile.getAbsolutePath().replace("_su.txt","_s.xls"));
                    excel.exportXLS();
                }
            } catch (IOException e) {
                // Any write failure for a closure's s file ends the run with code 27 and the file
                // path.
                DropError(27,_clos.sFile.getAbsolutePath());

            }

        }

        // Partial upload is tried only when no closures were found; otherwise this block is
        // skipped.
        if (xmlLog.closures.size() == 0)
        {
            if (PartialUpload)
            {
                // Partial mode needs upload enabled; with upload below 1 it exits with code 35.
                if (upload<1)DropError(35, null);


                //issue a partial upload
                //check if it must wait

                Date now=new Date();
                long nowMS=now.getTime();
                long lastMS=xmlLog.lastPost.getTime();
                long diffMS=nowMS-lastMS;
                // RepeatPostAfter is taken as minutes: with 5 the timeout is 300000 ms, so a post
                // made 120000 ms ago ends with code 42.
                long timeoutMS=(xmlLog.RepeatPostAfter*60)*1000;
                if (diffMS< timeoutMS) DropError(42, null);



                int lastZ = xmlLog.lastCreate;
                // The partial Z is the last created Z plus one, zero-padded to four digits:
                // lastCreate 7 gives "0008".
                String nextZ = String.format("%04d", lastZ + 1);

                ArrayList<String> records = new ArrayList<String>();
                ArrayList<String> oldRecords = new ArrayList<String>();
                ArrayList<String> dContaints = new ArrayList<String>();

                // partial.tmp is the old file without the signature
                File oldfile = new File(DeviceRootPath + functions.GetOSeperator() + "partial.tmp");
                File copyfile = new File(DeviceRootPath + functions.GetOSeperator() + "partial.tmp.copy");


                // the file that will be uploaded
                String datesuffix=new SimpleDateFormat("yyMMddHHmm").format(now);
                // The upload file name is the device serial, a yyMMddHHmm timestamp of now, the
                // four-digit Z and "_su.tmp".
                File stxt = new File(DeviceRootPath + functions.GetOSeperator() + DeviceSerial+datesuffix+nextZ + "_su.tmp");
                boolean renamed = false;


                // A missing partial.tmp is created empty so the copy and rename below have a file
                // to work on.
                if (!oldfile.exists()) {
                    try {
                        oldfile.createNewFile();
                    } catch (IOException e) {
                        DropError(37, null);
                    }
                }


                try {
                    functions.copyFileUsingStream(oldfile,copyfile);
                } catch (IOException e) {
                    DropError(46, null);
                }


                // After a successful rename partial.tmp no longer exists; its content now lives
                // only in stxt and the backup copy.
                renamed = oldfile.renameTo(stxt);
                // its renamed

                if (renamed) {
                    try {
                        //read the old file (the file will not have the sig)
                        BufferedReader reader = new BufferedReader(new FileReader(stxt));
                        String line;
                        int lineZ;
                        while ((line = reader.readLine()) != null) {
                            // Each line must have at least eight ";"-separated fields with a
                            // numeric eighth field holding the Z; both sides are compared as
                            // integers, so "8" matches "0008".
                            String[] tempArr = line.split(";");
                            lineZ = Integer.parseInt(tempArr[7]);
                            if (lineZ != Integer.parseInt(nextZ)) {
                                continue;
                            }
                            records.add(line);
                            oldRecords.add(line);
                            //the signature is the last field of the line
                            dContaints.add(line.substring(line.lastIndexOf(";")+1));
                        }
                        reader.close();
                    } catch (IOException e) {
                        DropError(36, "previous d.txt ");
                    }

                    try {

                        // get previous d close
                        if (xmlLog.lastDfile==null) DropError(44,"");
                        BufferedReader d_reader = new BufferedReader(new FileReader(xmlLog.lastDfile.getAbsolutePath()));
                        String previous_D = d_reader.readLine();
                        // The previous d file's first line is added after the record signatures,
                        // so the hash input is the record signatures in file order followed by the
                        // previous d value.
                        dContaints.add(previous_D);
                    } catch (IOException e) {

                        // Before exiting with code 36, partial.tmp is restored from the backup.
                        try {
                            functions.copyFileUsingStream(copyfile,new File(DeviceRootPath + functions.GetOSeperator() + "partial.tmp"));
                        } catch (IOException e1) {

                        }
                        DropError(36, xmlLog.lastDfile.getAbsolutePath());
                    }
                    String newsig="";
                    //here its time to calculate the new signature
                    try{

                        String containts="";
                        // The pieces are joined as one hex string before conversion: signatures
                        // "ab", "cd" and previous d "ef" give "abcdef", that is the bytes ab cd
                        // ef, which are then hashed.
                        for (int i=0; i<dContaints.size();i++)
                        {
                            containts=containts+dContaints.get(i);
                        }
                        if (containts==null) DropError(38, null);
                        byte[] hexbytes=file.hexToByte(containts);
                        newsig= file.toSHA1(hexbytes,false);
                    }catch(Exception e){
                        // Any failure while converting or hashing, such as non-hex text, ends with
                        // code 38.
                        DropError(38, null);
                    }

                    // The new signature goes on its own line after the matching records, followed
                    // by an empty entry for the trailing line break.
                    records.add(newsig);
                    records.add(""); //trailing new line
                    try {
                        stxt = file.writeToFile(stxt, records, true);
                        if(stxt==null) DropError(39,"");
                    } catch (IOException e) {
                        DropError(39, e.getMessage());
                    }

                    try {

                        // The partial file is uploaded under Z lastZ+1, and the temporary file is
                        // deleted whatever the reply.
                        String Eresult = file.writeEncryptedFile(stxt, encryptionKey, lastZ + 1, url, upload, xmlLog);
                        System.out.println("Partial Closure Upload: "+Eresult);
                        file.deleteFile(stxt.getAbsolutePath());
                        if (!Eresult.equals("ok"))
                        {
                            // If the reply is neither ok nor already committed and partial.tmp is
                            // absent, the old records are written back to it; the restore that
                            // follows then replaces partial.tmp with the backup copy in either
                            // case.
                            if (!Eresult.contains("Z Already Commited")) {
                                if (!oldfile.exists()){
                                    file.writeToFile(oldfile, oldRecords, true);
                                }
                            }
                            // restore partial.tmp from the copy
                            try {
                                System.out.println("reverting partial.tmp");
                                File locOld = new File(DeviceRootPath + functions.GetOSeperator() + "partial.tmp");
                                locOld.delete();
                                functions.copyFileUsingStream(copyfile,new File(DeviceRootPath + functions.GetOSeperator() + "partial.tmp"));
                                copyfile.delete();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                            DropError(40, Eresult);
                        }

                        // On success partial.tmp is not recreated here and partial.tmp.copy is
                        // left as is; the next partial run starts from a new empty partial.tmp.
                        logger.setSuccess(true);
                        logger.writePartialUploadLog();
                        System.gc();

                    } catch (Exception e) {
                        // Any other exception during upload also restores partial.tmp from the
                        // backup before exiting with code 40.
                        try {
                            functions.copyFileUsingStream(copyfile,new File(DeviceRootPath + functions.GetOSeperator() + "partial.tmp"));
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        DropError(40, e.getMessage());
                    }

                } else {
                    try {
                        // When the rename fails, partial.tmp is overwritten from the backup and
                        // the run exits with code 37.
                        functions.copyFileUsingStream(copyfile,new File(DeviceRootPath + functions.GetOSeperator() + "partial.tmp"));
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    DropError(37,null);

                }


            } else {
                // No closures and no partial mode means there is nothing to send, so the run exits
                // with code 29.
                DropError(29,null);
            }

        }

        //sort all files
        if(xmlLog.SortFiles || argScan.SortFiles)
        {

            // Sorting runs after either path when the settings or -sort ask for it; a false return
            // exits with code 43.
            boolean stat=functions.SortAllFiles(DeviceRootPath, DeviceSerial, argScan.operatingZ);
            if(stat==false)DropError(43,"");

        }
        try{
            // The exit call is inside the try so that, whether or not writing the result throws,
            // the process ends with status 0.
            writeResult(0);
            System.exit(0);
        }catch(Exception ex)
        {
            System.exit(0);
        }

    }

    /**
     * The result file is written only when -p was given; a root path taken from the settings is
     * not used here, and any write error is ignored.
     */
    public static void writeResult(int error)
    {
        try
        {
            if (argScan.DeviceRootPath!=null)
            {
                File output=new File(argScan.DeviceRootPath+functions.GetOSeperator()+"ezprocsyn.result");
                ArrayList<String> cont=new ArrayList<String>();
                cont.add(Integer.toString(error));
                file.writeToFile(output, cont, true);
            }
        }catch (Exception Ex)
        {

        }

    }
    /**
     * Maps an error code to a log message, writes the log, adds 100 on Unix for non-zero codes,
     * writes the result file and exits, so it never returns to the caller; for example code 29 on
     * Unix gives exit status 129 and "129" in the result file.
     */
    public static void DropError(int error,String Text)
    {

        logger.setSuccess(false);
        switch(error){
            case 0:
                logger.setError(help);
                break;
            case 1:
                logger.setError("Device Flag (-d) Is Missing (01)");
                break;
            case 2:
                logger.setError("Current Z (-z) is Missing (02)");
                break;
            case 3:
                logger.setError("Cannot Create D File, Check Permissions");
                break;
            case 4:
                logger.setError("Root Folder Must Be A Directory");
                // Code 4 also prints the usage text to standard error.
                System.err.println(help);
                break;
            case 5:
                logger.setError("C File Is Invalid (Length Not 31)");
                break;
            case 6:
                logger.setError("Cannot Read "+Text);
                break;
            case 7:
                logger.setError("E File "+Text+" Is Too Big");
                break;
            case 8:
                logger.setError("E File "+Text+" Doesn't Have 22 Delimiters (23 fields)");
                break;
            case 9:
                logger.setError("Missing E.Txt Files For Z: "+Text);
                break;
            case 10:
                logger.setError("E File "+Text+" Is Invalid");
                break;
            case 11:
                logger.setError("E File "+Text+" Has An Invalid Signature");
                break;
            case 12:
                logger.setError("S File Creation Failed : "+Text);
                break;
            case 13:
                logger.setError("Encryption Key Must Be 64 Chars In Length");
                break;
            case 14:
                logger.setError("Cannot Locate C File For Z:"+Text);
                break;
            case 15:
                // Codes 15 and 47 log the caller's text as given, which main builds or receives
                // from the server.
                logger.setError(Text);
                break;
            case 16:
                logger.setError("Invalid Path Used (16)");
                break;
            case 17:
                logger.setError("Encryption Error (17)");
                break;
            case 18:
                // Code 18 also prints the message text to standard error before logging it.
                System.err.println(Text);
                logger.setError("Encryption Error (18), Check Java Unlimited Strength --> "+Text);
                break;
            case 19:
                logger.setError("No E Files Located (19)");
                break;
            case 20:
                logger.setError("License File Error (20)");
                break;
            case 21:
                logger.setError("Missing D File For Z " + Text);
                break;
            case 22:
                logger.setError("E File "+Text+" Has An Invalid Date (field 4)");
                break;
            case 23:
                logger.setError("("+DeviceSerial+")"+Text+" Is Not In The List Of Alnero Serials (23)");
                break;
            case 24:
                logger.setError("Upload Is Disabled");
                break;
            case 25:
                logger.setError("Cannot Read AlneroFES.Z.xml (25),"+Text);
                break;
            case 26:
                logger.setError("Cannot Read d.txt File, "+Text);
                break;
            case 27:
                logger.setError("Cannot Write File: "+Text);
                break;
            case 28:
                logger.setError("Cannot Read License File, "+Text);
                break;
            case 29:
                logger.setError("Nothing To Upload");
                break;
            case 30:
                logger.setError("Encryption Key Can Only Be 64 Chars, Key Provided is "+Text);
                break;
            case 31:
                logger.setError("Cannot Find Device "+Text+" Inside settings.xml");
                break;
            case 32:
                logger.setError("settings.xml not found in "+Text+" ");
                break;
            case 33:
                logger.setError("edata.txt not found in "+Text+" ");
                break;
            case 34:
                logger.setError("Sorting Failed "+Text+" ");
                break;
            case 35:
                logger.setError("Partial Upload cannot operate without upload enabled");
                break;
            case 36:
                logger.setError(Text+" is missing or not accessible");
                break;
            case 37:
                logger.setError("cannot rename partial.tmp");
                break;
            case 38:
                logger.setError("creation of d.txt.tmp failed");
                break;
            case 39:
                logger.setError("cannot write s.txt.tmp");
                break;
            case 40:
                logger.setError("s.txt.tmp failed to upload --> "+Text);
                break;
            case 41:
                logger.setError("Missing previous Z: will upload Z " +Text+" on the next request");
                break;
            case 42:
                logger.setError("Too fast partial upload");
                break;
            case 43:
                logger.setError("file sorting failed");
                break;
            case 44:
                logger.setError("last d.txt is missing, partial upload failed, please issue a Z command");
                break;
            case 45:
                logger.setError("d.txt contains invalid data (z="+Text+"-1)");
                break;
            case 46:
                logger.setError("cannot copy partial.tmp");
                break;
            case 47:
                logger.setError(Text);
                break;

            // An unknown code is logged generically but still passes through the Unix offset and
            // is used as the exit status.
            default:
                logger.setError("Unknown Error");
                break;
        }
        logger.writeLog();

        // unix errors
        if(functions.isUnix()&& error>0)
        {
            error+=100;
        }
        try{
            writeResult(error);
            System.exit(error);
        }catch(Exception ex)
        {
            System.exit(error);
        }

    }
}
