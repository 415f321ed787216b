package com.b.a.process.stat;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

public final class ProcStat extends TextFile {

  /**
   * Create an instance for the stats file of given PID.
   *
   * @param pid PID of the process
   * @throws java.io.IOException if the file cannot be read
   */
  public static ProcStat forPid(int pid) throws IOException {
    return new ProcStat(String.format("/proc/%d/stat", pid));
  }

  public int getPid() {
    return Integer.parseInt(stats[0]);
  }

  public String getComm() {
    // Removes only the enclosing parentheses; any inside the name itself stay.
    return stats[1].substring(1, stats[1].length() - 1);
  }

  public int getPolicy() {
    return Integer.parseInt(stats[40]);
  }

  private final String[] stats;

  private ProcStat(String path) throws IOException {
    super(path);
    // The comm, in parentheses, may itself hold spaces and parentheses, so it runs from the first
    // '(' to the last ')'; the fields on either side split on runs of whitespace. In the stat
    // layout, index 0 is the pid, 1 is the comm in parentheses and 40 is the scheduling policy.
    int commStart = content.indexOf('(');
    int commEnd = content.lastIndexOf(')') + 1;
    String[] rest = content.substring(commEnd).trim().split("\\s+");
    stats = new String[rest.length + 2];
    stats[0] = content.substring(0, commStart).trim();
    stats[1] = content.substring(commStart, commEnd);
    System.arraycopy(rest, 0, stats, 2, rest.length);
  }

  /**
   * Takes the split array from the Parcel instead of splitting content again.
   */
  private ProcStat(Parcel in) {
    super(in);
    stats = in.createStringArray();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Parent fields go first, matching the read order of the Parcel constructor.
    super.writeToParcel(dest, flags);
    dest.writeStringArray(stats);
  }

  public static final Parcelable.Creator<ProcStat> CREATOR
      = new Parcelable.Creator<ProcStat>() {
    @Override
    public ProcStat createFromParcel(Parcel in) {
      return new ProcStat(in);
    }

    @Override
    public ProcStat[] newArray(int size) {
      return new ProcStat[size];
    }
  };
}
