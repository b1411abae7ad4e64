/*
 * Tests FourierCSP by starting its real window through main, or its applet init through a stub,
 * then sending mouse events and button clicks on the Swing event thread and reading back labels,
 * table text, fields and painted pixels. startWindow waits for panel 1's first paint, which sets
 * the scale fields that click and move use to turn metres into pixels. The signal and vector tests
 * build the object without showing it and call calc_csp, calc_ccf, fft and the helpers directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Arrays;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

// Runs under a display (xvfb-run): each job goes through the window or applet start as a user does.
public class FourierCSPTest {

	/**
	 * Each test opens a new window through main, and startWindow keeps the last showing frame it
	 * finds, so a window left over from an earlier test could be picked instead of the new one.
	 */
	@After
	public void disposeFrames() {
		for (Frame frame : Frame.getFrames()) frame.dispose();
	}

	// Starts the window the way main does and waits until panel 1 has been painted once.
	static FourierCSP startWindow(String mode) throws Exception {
		FourierCSP.main(new String[] {mode});
		FourierCSP f = null;
		for (Frame frame : Frame.getFrames()) {
			// The FourierCSP is taken as the first component of the frame's content pane.
			if (frame.isShowing()) f = (FourierCSP) ((JFrame) frame).getContentPane().getComponent(0);
		}
		// nx1 stays 0 until paint1 runs, so this polls for up to 10 s; the empty onEdt call then
		// lets that paint finish before the scale fields are read.
		long end = System.currentTimeMillis() + 10000;
		while (f.nx1 == 0 && System.currentTimeMillis() < end) Thread.sleep(20);
		onEdt(() -> { });
		assertEquals(20, f.nx1);
		return f;
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	// A click at (x, y) metres in panel 1, at the pixel that paint1's scale gives.
	static void click(FourierCSP f, double x, double y) throws Exception {
		onEdt(() -> {
			// Worked example: with nx1 = 20, x = -2 m lands one tenth of the grid width (w1 -
			// 2*dx1) left of x10. y is subtracted because screen y grows downward.
			int px = f.x10 + (int) Math.round((f.w1 - 2 * f.dx1) * x / f.nx1);
			int py = f.y10 - (int) Math.round((f.h1 - 2 * f.dy1) * y / f.ny1);
			f.p11.dispatchEvent(new MouseEvent(f.p11, MouseEvent.MOUSE_CLICKED,
					System.currentTimeMillis(), 0, px, py, 1, false, MouseEvent.BUTTON1));
		});
	}

	static void move(FourierCSP f, int px, int py) throws Exception {
		onEdt(() -> f.p11.dispatchEvent(new MouseEvent(f.p11, MouseEvent.MOUSE_MOVED,
				System.currentTimeMillis(), 0, px, py, 0, false)));
	}

	static double num(FourierCSP f, JLabel label) throws Exception {
		// Labels are parsed with the same df3 format the class uses to write them.
		return f.df3.parse(label.getText()).doubleValue();
	}

	// The 0..9-sample jitter per microphone moves the estimate by at most about 0.33 m at the points clicked here.
	static void assertNearClick(FourierCSP f) throws Exception {
		// A tolerance of 0.5 m sits above the jitter bound of about 0.33 m, so the test passes
		// whatever random delays are drawn.
		assertEquals(f.sposx, num(f, f.lab43a), 0.5);
		assertEquals(f.sposy, num(f, f.lab44a), 0.5);
	}

	@Test
	public void windowCspEstimatesTheClickedSource() throws Exception {
		FourierCSP f = startWindow("0");
		click(f, -2, 3);
		onEdt(f.btnCalc::doClick);
		// lab41a and lab42a are checked against the path differences between the microphones.
		assertEquals(f.d[1] - f.d[0], num(f, f.lab41a), 0.42);
		assertEquals(f.d[2] - f.d[0], num(f, f.lab42a), 0.42);
		assertNearClick(f);
	}

	@Test
	public void windowCorrelationFillsTheTableAndEstimates() throws Exception {
		FourierCSP f = startWindow("1");
		click(f, -2, 3);
		onEdt(f.btnCalc::doClick);
		String[] rows = f.ta3.getText().split("\n");
		// One header row plus one row per lag sample, N in all.
		assertEquals(1 + f.N, rows.length);
		assertTrue(rows[0].contains("mic-1:2") && rows[0].contains("mic-1:3"));
		double[] peak = {-9, -9};
		for (int k = 1; k < rows.length; k++) {
			// Drops the text up to and including ": " and splits the rest into the two column
			// values.
			String[] v = rows[k].substring(rows[k].indexOf(':') + 2).trim().split(" +");
			for (int c = 0; c < 2; c++) peak[c] = Math.max(peak[c], f.df6.parse(v[c]).doubleValue());
		}
		// Both correlation columns must peak at exactly 1.
		assertArrayEquals(new double[] {1, 1}, peak, 0);
		assertNearClick(f);
	}

	@Test
	public void appletTakesParam0FromItsHost() {
		// param0 is set to 0 first, so reading 1 afterwards shows that init took the value from
		// the stub's getParameter.
		FourierCSP.appletMode = 1;
		FourierCSP.param0 = 0;
		FourierCSP f = new FourierCSP();
		f.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String name) { return "param0".equals(name) ? "1" : null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		f.init();
		assertEquals(1, FourierCSP.param0);
		assertEquals("相互相関関数（グラフ）", f.lab4.getText());
		assertSame(f.p3, f.sp.getParent());
	}

	@Test
	public void calcBeforeAnyClickChangesNothing() throws Exception {
		FourierCSP f = startWindow("0");
		onEdt(f.btnCalc::doClick);
		for (JLabel label : new JLabel[] {f.lab41a, f.lab42a, f.lab43a, f.lab44a}) {
			assertEquals("0", label.getText());
		}
	}

	@Test
	public void areaButtonTogglesTheAreaMap() throws Exception {
		FourierCSP f = startWindow("0");
		onEdt(() -> f.cb1.setSelectedIndex(2));		// the layout whose map holds all four marks
		onEdt(f.btnDisp::doClick);
		// Mode 2's area map must contain each of the values 0 to 4.
		assertArrayEquals(new int[] {0, 1, 2, 3, 4}, Arrays.stream(f.pa).distinct().sorted().toArray());
		onEdt(f.btnDisp::doClick);
		assertNull(f.pa);
		onEdt(f.btnDisp::doClick);
		assertNotNull(f.pa);
	}

	@Test
	public void layoutChoiceMovesTheMicrophones() throws Exception {
		FourierCSP f = startWindow("0");
		click(f, -2, 3);
		onEdt(() -> f.cb1.setSelectedIndex(2));
		assertArrayEquals(new double[][] {{-5, 0}, {5, 0}, {0, 9}}, f.mpos);
		assertEquals(0.0, f.d[0] + f.d[1], 0);
		click(f, 1, 3);
		onEdt(f.btnCalc::doClick);
		assertNearClick(f);
	}

	@Test
	public void mouseOverPanel1ShowsItsCoordinates() throws Exception {
		FourierCSP f = startWindow("0");
		// Pixel (1, 1) lies outside the grid, so this strip is the baseline without a coordinate
		// readout.
		move(f, 1, 1);
		int[] before = bottomStrip(f);
		move(f, f.x10 + 20, f.y10 - 20);
		assertFalse(Arrays.equals(before, bottomStrip(f)));
	}

	// Paints panel 1 into an image and returns the strip below its grid, where the readout goes.
	static int[] bottomStrip(FourierCSP f) throws Exception {
		BufferedImage img = new BufferedImage(f.w1, f.h1, BufferedImage.TYPE_INT_RGB);
		onEdt(() -> {
			Graphics g = img.getGraphics();
			f.p11.paint(g);
			g.dispose();
		});
		// Reads the rectangle from row h1 - dy1 to the bottom, dy1 rows high and the full panel
		// width.
		return img.getRGB(0, f.h1 - f.dy1, f.w1, f.dy1, null, 0, f.w1);
	}

	@Test
	public void lagsAreSignedAndTheFftInverts() {
		FourierCSP f = new FourierCSP();
		int n = 256;
		Random r = new Random(7);
		int[] s1 = new int[n];
		for (int i = 0; i < n; i++) s1[i] = r.nextInt(201) - 100;
		for (int lag : new int[] {5, -7}) {
			int[] s2 = new int[n];
			// s2 is s1 shifted circularly by lag, for example s2[5] = s1[0] for lag 5; floorMod
			// wraps the index for the negative lag -7.
			for (int i = 0; i < n; i++) s2[i] = s1[Math.floorMod(i - lag, n)];
			assertEquals(lag, f.calc_csp(n, s1, s2, new double[n], new double[n], new double[n]));
			assertEquals(lag, f.calc_ccf(n, s1, s2, new double[n]));
		}

		double[] ar = new double[8], ai = new double[8], br = new double[8], bi = new double[8];
		double[] cr = new double[8], ci = new double[8];
		for (int i = 0; i < 8; i++) {
			ar[i] = r.nextGaussian();
			ai[i] = r.nextGaussian();
		}
		// Round trip on 8 points, where 3 is log2 of 8: reorder, fft, reorder, ifft. Recovering
		// the input to 1e-12 also shows that ifft applies the 1/n scaling.
		f.bit_reverse(8, 3, ar, ai, br, bi);
		f.fft(8, 3, br, bi, cr, ci);
		f.bit_reverse(8, 3, cr, ci, br, bi);
		f.ifft(8, 3, br, bi, cr, ci);
		assertArrayEquals(ar, cr, 1e-12);
		assertArrayEquals(ai, ci, 1e-12);
	}

	@Test
	public void vectorHelpers() {
		FourierCSP f = new FourierCSP();
		double[] u = {1, 2, 3}, v = {4, 5, 6};
		// Cross product (2*6-3*5, 3*1-1*6... ) gives (-3, 6, -3); the dot product is 4+10+18 = 32.
		assertArrayEquals(new double[] {-3, 6, -3}, f.vepd(u, v), 0);
		assertEquals(32, f.vipd(u, v), 0);
		assertEquals(13, f.vlen(new double[] {3, 4, 12}), 0);
		// With two arguments vlen measures the difference (4-1, 6-2, 15-3) = (3, 4, 12), whose
		// length is 13.
		assertEquals(13, f.vlen(new double[] {4, 6, 15}, u), 0);
		double[] a = {0, 3, 4}, zero = {0, 0, 0};
		// vnrm returns the length and scales the vector in place to unit length; a zero vector
		// returns 0 and stays zero.
		assertEquals(5, f.vnrm(a), 0);
		assertArrayEquals(new double[] {0, 0.6, 0.8}, a, 1e-15);
		assertEquals(0, f.vnrm(zero), 0);
		assertArrayEquals(new double[3], zero, 0);
	}
}
