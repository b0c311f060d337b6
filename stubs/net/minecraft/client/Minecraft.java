// Stand-in for the Minecraft 1.5 client (bin/minecraft.jar), which ElraVik's launcher starts:
// prints the nick and the maximum heap it was started with, and writes them to minecraft.txt in its working folder.
package net.minecraft.client;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;

public class Minecraft {

	public static void main(String[] args) throws Exception {
		String heap = ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
				.filter(a -> a.startsWith("-Xmx")).findFirst().orElse("-Xmx?");
		String line = "nick=" + args[0] + " heap=" + heap.substring(4);
		System.out.println(line);
		Files.writeString(Path.of("minecraft.txt"), line + "\n");
	}
}
