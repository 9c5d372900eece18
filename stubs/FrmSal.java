// Stand-in for Oracle's Forms Standalone Launcher (frmsal.jar), so that fw can run here.
// It loads the form's URL, prints what it loaded and a 12.2 version line, or an FRM-92050 error,
// and keeps running until its standard input closes, as the real launcher runs while the form is open.
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

public class FrmSal {

	public static void main(String[] args) throws Exception {
		String url = args[Arrays.asList(args).indexOf("-url") + 1];
		try (InputStream in = new URL(url).openStream()) {
			long count = 0;
			while (in.read() != -1) {
				count++;
			}
			System.out.println("Loaded " + count + " bytes from " + url);
			System.out.println("Forms Standalone Launcher stand-in, version 12.2");
		} catch (Exception e) {
			System.err.println("FRM-92050: " + url + ": " + e.getMessage());
		}
		while (System.in.read() != -1) {
		}
	}
}
