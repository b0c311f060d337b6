/*
 * Maps the running system to the folder name of a bundled Java runtime and to the path of the java
 * executable inside that folder. toString returns the folder name, which other code uses both as a
 * path segment and as a key into the update list.
 */
package br.com.elravik.updater;

import java.io.File;

public enum EnumOS {
	LINUX("linux-x64", "bin/java"),
	MACOS("macos", "Contents/Home/bin/java"),
	WINDOWS_X32("windows-x32", "bin/java.exe"),
	WINDOWS_X64("windows-x64", "bin/java.exe"),
	UNKNOWN,
	;

	private final String os;
	public final String java;

	EnumOS(String os, String java) {
		this.os = os;
		this.java = java;
	}

	EnumOS() {
		this(null, null);
	}

	public String toString() {
		return this.os;
	}

	public File java() {
		return new File(Main.baseDir.getAbsolutePath(), "/bin/java/" + getOs() + "/" + getOs().java);
	}

	public static EnumOS getOs() {
		String s = System.getProperty("os.name").toLowerCase();

		if (s.contains("win")) {
			String arch = System.getenv("PROCESSOR_ARCHITECTURE");
			String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");

			// A 32-bit JVM on 64-bit Windows sees PROCESSOR_ARCHITECTURE=x86 but
			// PROCESSOR_ARCHITEW6432=AMD64, so either variable ending in 64 selects WINDOWS_X64.
			if ((arch != null && arch.endsWith("64")) || (wow64Arch != null && wow64Arch.endsWith("64"))) {
				return WINDOWS_X64;
			} else {
				return WINDOWS_X32;
			}
		}

		return s.contains("mac") ? MACOS : (s.contains("linux") || s.contains("unix") ? LINUX : UNKNOWN);
	}
}
