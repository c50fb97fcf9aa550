/*
 * Turns command-line arguments into public fields in one left-to-right scan. Every flag is tested
 * at every position, so a repeated flag keeps its last value and a value token that matches a flag
 * name is also taken as that flag.
 */
package Alnero.Redirector;

import java.util.Date;

public class argScanner {
    public int operatingZ;
    public int UntilZ;
    public Date FromDate;
    public Date ToDate;
    public boolean isXreport=false;
    public String operatingDevice;
    public String DeviceRootPath;
    public boolean SortFiles=false;
    public boolean IgnoreMissingE=false;
    public boolean PartialUpload=false;
    /**
     * Static, so it is shared by all instances and main reads it as argScanner.wait.
     */
    static Boolean wait=false;

    public void readARGS(String[] args){
        for(int i=0;i<=args.length-1;i++)
        {
            if (args[i].equals("-d") && i+1<args.length){
                operatingDevice=args[i+1];
            }
            // -z is taken only when the next token is numeric; otherwise operatingZ stays 0, which
            // main rejects with code 2.
            if (args[i].equals("-z")&&i+1<args.length&&functions.isNumeric(args[i+1]))
            {
                operatingZ=Integer.parseInt(args[i+1]);
            }

            // -x, -FromDate and -ToDate each switch on X-report mode even when no value follows
            // them.
            if (args[i].equals("-x")){
                isXreport=true;
                if (i+1<args.length && functions.isNumeric(args[i+1]))UntilZ=Integer.parseInt(args[i+1]);
            }
            if (args[i].equals("-FromDate"))
            {
                if (i+1<args.length)FromDate=functions.ParseDate(args[i+1]);
                isXreport=true;
            }
            if (args[i].equals("-ToDate"))
            {
                if (i+1<args.length)ToDate=functions.ParseDate(args[i+1]);
                isXreport=true;
            }

            if(args[i].equals("-wait"))
            {
                wait=true;
            }
            if (args[i].equals("-p") && i+1<args.length)
            {
                DeviceRootPath=args[i+1];
            }

            if(args[i].equals("-sort"))
            {
                this.SortFiles=true;

            }
            if(args[i].equals("-i"))
            {
                this.IgnoreMissingE=true;

            }
            if(args[i].equals("-partial"))
            {
                this.PartialUpload=true;

            }
        }
    }
}
