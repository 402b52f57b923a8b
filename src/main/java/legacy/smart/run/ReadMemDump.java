/*
 * Command-line check of a memory dump. The first argument is an XML configuration and the second a
 * text dump. The dump is loaded, then the configuration, then the checksum is verified. Every
 * value is printed twice, once sorted by name and once sorted by code, followed by the elapsed
 * time.
 */
package legacy.smart.run;

import java.util.TreeSet;

import legacy.smart.hhr.device.DeviceLinearMemoryMap;

public class ReadMemDump {
	public static void main(String[] args) throws Exception {
		long startTime = System.currentTimeMillis();

		DeviceLinearMemoryMap test = new DeviceLinearMemoryMap();

		if (args.length != 2) {
			System.out.println("Usare due argomenti:");
			System.out.println("[file xml] [dump txt]");
			System.exit(-1);
		}

		// The dump is read before the configuration. A configuration failure is only printed, so
		// the checksum and listings still run.
		test.readDump(args[1]);
		try {
			test.readConf(args[0]);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.out.println("\n\n--------------------------------\nDevice Info:\n"
				+ test.deviceInfos);

		try {

			// A result of -1 means the stored checksum matches. Any other result is the value read
			// from the dump, and testChecksum is called again to print it.
			if (test.testChecksum() != -1)
				System.out.println("Checksum Errato [letto:" + test.testChecksum()
						+ " calcolato:" + test.checksum + "]");
			else
				System.out.println("Checksum corretto [" + test.checksum + "]\n");

			System.out.println("------- by NAME --------");
			// Copying the keys into a TreeSet prints them in natural sort order, which requires
			// that the keys be mutually comparable.
			for (Object name : new TreeSet<Object>(test.getNameMap().keySet())) {
				System.out.println(name + ":" + test.getValueByName(name.toString()));
			}

			System.out.println("------- by CODE --------");
			for (Object code : new TreeSet<Object>(test.getCodeMap().keySet())) {
				System.out.println(code + ":" + test.getValueByCode(code.toString()));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		System.out.println("[" + (System.currentTimeMillis() - startTime) + "ms]");
	}
}
