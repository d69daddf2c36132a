/*
 * Runs shell commands through su or sh and returns their standard output joined together. testSu
 * uses this to detect root: it echoes a marker through su and counts matching output as root
 * access. It tries shellCmd, which passes the command through -c, and falls back to shellCmdln,
 * which writes it to the shell's stdin. Both return null on an I/O error or an interrupt.
 */
package com.zalletia.escreen.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ShellHelper
{
    /**
     * Only static methods exist, so instances are blocked.
     */
    private ShellHelper(){}
    public static boolean testSu()
    {
        final String TAG = "ShellHelper";
        boolean root = false;
        String testMessage = "testsu123";
        String result = null;
        // These paths are only logged along with their size; the root result does not depend on
        // them.
        String suFiles[] =
               {"/system/bin/su", "/system/xbin/su", "/system/bin/bb/su", "/system/xbin/bb/su"};
    /* check if 'su' exists in any of the above directories. */
        for (int i = 0; i < suFiles.length; i++)
               if (fileExists(suFiles[i]))
                       Log.i(TAG, "testSu() found" + suFiles[i] + " filesize="+ getFileSize(suFiles[i]));
        // rootMode 2 selects su, so the marker comes back only if su starts and runs the command.
        result = shellCmd("echo " + testMessage, 2);
        // Trim drops surrounding whitespace and case is ignored; any extra output, such as a
        // prompt line, is concatenated in and prevents a match.
        if ((result != null) && (result.trim().equalsIgnoreCase(testMessage)))
               root = true;
        else
        {
               // fall back to writing the command to the su shell's stdin
               result = shellCmdln("echo " + testMessage, 2);
               if ((result != null) && (result.trim().equalsIgnoreCase(testMessage)))
                       root = true;
        }
        Log.i(TAG, root + "");
    
        return root;
    }
    public static boolean fileExists(String name)
    {
        File file = new File(name);
           return file.exists();
    }
    private static String getFileSize(String name)
    {
        File file = new File(name);
           // A missing file yields "0", the same text as an empty file.
           return file.exists() ? String.valueOf(file.length()) : "0";
    }
    
    public static String shellCmdln(String cmd, int rootMode)
    {
        final String TAG = "ShellHelper";
        try
        {
            String line;
            Process process;
            // exec(String) splits on whitespace, newlines included, so this runs "su" with
            // argument "-"; any other rootMode runs sh.
            if (rootMode == 2)
                process = Runtime.getRuntime().exec("su -\n");
            else
                process = Runtime.getRuntime().exec("sh\n");
            // The command is sent with no trailing newline; closing stdin next gives the shell
            // EOF, so it runs what it read and exits instead of leaving readLine waiting.
            process.getOutputStream().write(cmd.getBytes());
            process.getOutputStream().flush();
            process.getOutputStream().close();

            InputStream is = process.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            // readLine strips line endings, so output "a\nb" becomes "ab".
            while ((line = br.readLine()) != null)
            {
                sb.append(line);
            }
            // Stdout is drained before waiting so the child is not stalled on a full pipe; the
            // exit code is only logged.
            if (process.waitFor()==0)
                Log.i(TAG,"shellCmd() done");
            else 
                Log.i(TAG,"shellCmd() process.waitFor");
            br.close();
            isr.close();
            is.close();
            return sb.toString();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        // Reached after an IOException, for example when su cannot be started, or after an
        // interrupt.
        return null;
    }
    
    
    /**
     * The whole command goes to the shell's -c as one argument, so "echo testsu123" runs as
     * written. Returns null on failure. A nonzero exit is only logged.
     */
    public static String shellCmd(String cmd, int rootMode)
    {
           final String TAG = "ShellHelper";
           try{
                  String line;
                  Process process;
                  String cmdline;
                  if (rootMode == 2)
                         cmdline = "su";
                  else
                         cmdline = "sh";
                  // The array form skips tokenizing, so cmd reaches -c unsplit.
                  process = Runtime.getRuntime().exec(new String[] {cmdline, "-c", cmd});
                  InputStream is = process.getInputStream();
                  InputStreamReader isr = new InputStreamReader(is);
                  BufferedReader br = new BufferedReader(isr);
                  StringBuilder sb = new StringBuilder();
                  while ((line = br.readLine()) != null) {
                         sb.append(line);
                  }
                  // Waiting only after stdout reaches EOF avoids blocking on a full output pipe.
                  int result = process.waitFor();
                  if (result == 0)
                         Log.i(TAG,"shellCmd() done");
                  else
                         Log.i(TAG,"shellCmd() process.waitFor");
                  br.close();
                  isr.close();
                  is.close();
                  return sb.toString();
           } catch (IOException e) {
                  e.printStackTrace();
           } catch (InterruptedException e) {            e.printStackTrace();
           }
           return null;
    }
}
