/*
 * A File subclass that reads the whole text file once, in its constructor, and keeps it in
 * content; length() then reports the character count of that text, not the size on disk. For
 * Parcelable, writeToParcel writes the path and then the content, and the Parcel constructor reads
 * them back in that same order.
 */
package com.b.a.process.stat;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class TextFile extends File implements Parcelable {

  public final String content;

  protected TextFile(String path) throws IOException {
    super(path);
    content = readFile(path);
  }

  /**
   * The two reads must stay in the order writeToParcel writes them: path first, then content.
   */
  protected TextFile(Parcel in) {
    super(in.readString());
    content = in.readString();
  }

  protected static String readFile(String filePath) throws IOException {
    BufferedReader reader = null;
    try {
      StringBuilder content = new StringBuilder();
      reader = new BufferedReader(new FileReader(filePath));
      String line = reader.readLine();
      // Lines are joined with "\n" and no separator comes before the first line, so a trailing
      // newline is dropped: "a\nb\n" becomes "a\nb".
      String separator = "";
      while (line != null) {
        content.append(separator).append(line);
        separator = "\n";
        line = reader.readLine();
      }

      return content.toString();
    } finally {
      if (reader != null) {
        try { reader.close(); } catch (IOException ignored) {}
      }
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(getAbsolutePath());
    dest.writeString(content);
  }

  @Override
  public long length() {
    return content.length();
  }

  public static final Parcelable.Creator<TextFile> CREATOR
      = new Parcelable.Creator<TextFile>() {
    @Override
    public TextFile createFromParcel(Parcel in) {
      return new TextFile(in);
    }

    @Override
    public TextFile[] newArray(int size) {
      return new TextFile[size];
    }
  };

}
