/*
 * Reads a process's command name from /proc once, in the constructor, and keeps it with the pid.
 * getPackageInfo asks the PackageManager about the package behind that name, while stat reads the
 * stat file afresh on each call. A process that has already ended surfaces as
 * ProcessNotFoundException, which handlers of plain IOException also catch.
 */
package com.b.a.process.stat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * One running process: its pid and the name from /proc/[pid]/cmdline, which for an app is its
 * package name, followed by ":name" for a secondary process.
 */
public class ProcessInfo {

  private final int pid;
  private final String name;

  public ProcessInfo(int pid) throws IOException {
    this.pid = pid;
    String cmdline;
    try {
      cmdline = TextFile.readFile(String.format("/proc/%d/cmdline", pid));
    } catch (FileNotFoundException e) {
      // Only a missing file becomes ProcessNotFoundException; any other read error from
      // TextFile.readFile propagates unchanged.
      throw new ProcessNotFoundException(pid);
    }
    // The arguments are separated by NUL characters; the first one is the name.
    int end = cmdline.indexOf('\0');
    // For cmdline "com.example.app:remote\0--flag" the first NUL follows "remote", so name is
    // "com.example.app:remote"; text with no NUL is kept whole.
    name = end == -1 ? cmdline : cmdline.substring(0, end);
  }

  /** The package this process runs, looked up by the name up to any ':'. */
  public PackageInfo getPackageInfo(Context context, int flags)
      throws PackageManager.NameNotFoundException {
    // The secondary-process suffix is cut off, so "com.example.app:remote" is looked up as
    // "com.example.app"; an unknown package throws NameNotFoundException.
    return context.getPackageManager().getPackageInfo(name.split(":")[0], flags);
  }

  /** The process's /proc/[pid]/stat. */
  public ProcStat stat() throws IOException {
    return ProcStat.forPid(pid);
  }

  /** Thrown when the process has ended before its files could be read. */
  public static class ProcessNotFoundException extends IOException {
    public ProcessNotFoundException(int pid) {
      super(String.format("The process %d no longer exists", pid));
    }
  }
}
