/*
 * Builds a list of ProcessInfo objects by walking /proc and treating every subdirectory whose name
 * parses as an integer as a PID. Processes that vanish during the scan are skipped silently. Read
 * errors go through logError, which, like log, writes to the Android debug log only while the
 * static debugEnabled flag is true.
 */
package com.b.a.process;

import android.util.Log;

import com.b.a.process.stat.ProcessInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProcessScanner {
  private static boolean debugEnabled;

  /** List all processes running. */
  public static List<ProcessInfo> listProcesses() {
    List<ProcessInfo> result = new ArrayList<ProcessInfo>();
    File[] files = new File("/proc").listFiles();
    for (File file : files) {
      if (file.isDirectory()) {
        int pid;
        try {
          // Non-numeric entries such as "self" fail to parse and are skipped.
          pid = Integer.parseInt(file.getName());
        } catch (NumberFormatException ignored) {
          continue;
        }

        try {
          result.add(new ProcessInfo(pid));
        } catch (ProcessInfo.ProcessNotFoundException ignored) {
        } catch (IOException e) {
          logError(e, "Error reading from /proc/%d.", pid);
        }
      }
    }
    return result;
  }

  public static void log(String message, Object... args) {
    if (debugEnabled) {
      // String.format runs only when arguments are given, so a bare message containing '%' is
      // logged verbatim.
      Log.d("AndroidProcesses", args.length == 0 ? message : String.format(message, args));
    }
  }

  public static void logError(Throwable t, String message, Object... args) {
    if (debugEnabled) {
      Log.d("AndroidProcesses", args.length == 0 ? message : String.format(message, args), t);
    }
  }
}
