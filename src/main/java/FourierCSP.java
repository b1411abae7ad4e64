/*
 * Simulates locating a sound source in the plane from three microphones. A click on the upper-left
 * plot places the source, setSound synthesizes a delayed, decaying wave for each microphone, and
 * the calculate button runs calc. calc finds the sample lag between mic 1 and each of mics 2 and
 * 3, either by phase-normalized cross-spectrum (bit_reverse, fft, ifft) or by direct circular
 * cross-correlation as param0 selects, then turns the lags into distance differences and
 * intersects the two hyperbolas. The four panels redraw from the shared fields this leaves behind.
 * Plot geometry (w1, dx1, nx1, x10, y10) is set in paint1, so setSound, calc and calcArea rely on
 * panel 1 having painted first.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

// Fourier&CSP:
//    フーリエ変換とCSP法解説
public class FourierCSP extends JApplet implements Runnable {
	static  String version = "[Ver 1.2]";
	/**
	 * appletMode is 1 under an applet container, where init reads param0 from the applet
	 * parameter, and main sets it to 0; param0 0 selects the CSP method and 1 plain
	 * cross-correlation, and it also changes what panels 3 and 4 show.
	 */
	static int appletMode = 1, param0=0;
	FourierCSP pf = this;
	Thread th = null;
	int runFlag = 0;
	JPanel p1=new JPanel(), p10=new JPanel();
	JLabel lab11 = new JLabel("音速 (m/s)",0);
	JTextField tf11 = new JTextField("340");
	JLabel lab12 = new JLabel("マイク位置",0);
	/**
	 * The selected index here picks the row of mpos1 with the same index, so the two arrays must
	 * stay in the same order.
	 */
	Object[] item1 = {"(-7,0), (7,0), (0,7)", "(-5,0), (5,0), (0,5)", "(-5,0), (5,0), (0,9)", "(-6,0), (6,0), (2,8)"};
	JComboBox cb1 = new JComboBox(item1);
	JButton btnCalc = new JButton("計算"), btnDisp = new JButton("area表示");
	JPanel p11=new JPanel(), p2=new JPanel(), p21=new JPanel();
	JLabel lab2 = new JLabel("音声データ（波形）",0);
	JPanel p3=new JPanel();
	JLabel lab3 = new JLabel("相互相関関数 Si,j(k)",0);
	JPanel p31=new JPanel(), p32=new JPanel();
	JLabel lab31 = new JLabel("　青の線：　Si,j(k)の実数部");
	JLabel lab32 = new JLabel("　緑の線：　Si,j(k)の虚数部");
	JScrollPane sp; JTextArea ta3 = new JTextArea(10,20);
	JPanel p4=new JPanel();
	JLabel lab4 = new JLabel("CSP係数",0);
	JPanel p41=new JPanel(), p42=new JPanel(); 
	JLabel lab41 = new JLabel("距離差 1-2",0), lab41a = new JLabel("0",SwingConstants.RIGHT);
	JLabel lab42 = new JLabel("距離差 1-3",0), lab42a = new JLabel("0",SwingConstants.RIGHT);
	JLabel lab43 = new JLabel("音源位置ｘ",0), lab43a = new JLabel("0",SwingConstants.RIGHT);
	JLabel lab44 = new JLabel("音源位置ｙ",0), lab44a = new JLabel("0",SwingConstants.RIGHT);

	/**
	 * Live microphone coordinates in metres; the combo listener overwrites them from mpos1. calc,
	 * paint1 and paint1Curve take mpos[1][0] as the half distance between mics 1 and 2, which
	 * matches every preset placing them at (-a,0) and (a,0).
	 */
	double[][] mpos = {{-7.0, 0.0}, { 7.0, 0.0}, {0.0, 7.0}};
	double[][][] mpos1 = {
			{{-7.0, 0.0}, { 7.0, 0.0}, {0.0, 7.0}}, // "(-7,0), (7,0), (0,7)"
			{{-5.0, 0.0}, { 5.0, 0.0}, {0.0, 5.0}}, // "(-5,0), (5,0), (0,5)",
			{{-5.0, 0.0}, { 5.0, 0.0}, {0.0, 9.0}}, // "(-5,0), (5,0), (0,9)",
			{{-6.0, 0.0}, { 6.0, 0.0}, {2.0, 8.0}}  // "(-6,0), (6,0), (2,8)"
	};
	/**
	 * Distance in metres from the clicked source to each microphone, filled by setSound; d[0] or
	 * d[1] above zero is what paint1 treats as a clicked source being present.
	 */
	double[] d = new double[3];
	/**
	 * sposx of 999.0 marks that no source has been clicked yet, and calc returns at once while it
	 * holds; sx, sy receive the estimated source position.
	 */
	double sposx = 999.0, sposy = 0.0, sx = 0.0, sy = 0.0;
	double vel = 340.0;
	/**
	 * Fs is samples per second, so a lag of k samples is k*vel/Fs metres; fmax is the peak
	 * synthesized amplitude and the vertical scale of the waveform plot.
	 */
	int Fs = 8200, fmax = 100;
	/**
	 * fft, ifft and bit_reverse need this to be a power of two.
	 */
	int N = 1024;
	/**
	 * First index 0 is the mics 1-2 pair and 1 the mics 1-3 pair: s_ifftr, s_iffti hold the
	 * normalized cross-spectrum from calc_csp, arg the correlation value per lag.
	 */
	double [][] s_ifftr = new double[2][N], s_iffti = new double[2][N], arg = new double[2][N];
	/**
	 * m_csp holds the peak per pair; zero means the current signals have not been calculated yet,
	 * which the plots test before drawing curves.
	 */
	double[] m_csp=new double[2]; double m_val;
	/**
	 * sa holds each microphone's synthesized samples; idx0 the arrival sample index; d12c the lag
	 * in samples per pair.
	 */
	int[][] sa = new int[3][N];
	int[] idx0 = new int[3];
	int[] d12c = new int[2];

	/**
	 * w10, h10 remember the panel size pa was built for, and zero forces a rebuild; dFlag is 1
	 * while the area display is on.
	 */
	int w1, h1, x10, y10, dx1, dy1, w10=0, h10=0, xpos1=-1, ypos1, nx1, ny1, dFlag=0;
	/**
	 * One region code per pixel of panel 1, indexed x + w1*y; 0 means not shaded.
	 */
	int[] pa;
	int w2, h2, x20, y20, dx2, dy2, xpos2=-1, ypos2;
	int w3, h3, x30, y30, dx3, dy3;
	int w4, h4, x40, y40, dx4, dy4, xpos4=-1, ypos4;
	DecimalFormat df3 = new DecimalFormat("0.000"), df6 = new DecimalFormat("0.000000");
	Border border1, border2;

	public static void main(String[] args) {
		appletMode = 0;			// Windowモード
		if (args.length>0) {
			param0 = Integer.parseInt(args[0]);
		}
		// ウィンドウで実行する場合
		JFrame frame = new JFrame("FourierCSP: CSP法による音源位置同定 " + version);
		if (param0==1) {
			frame = new JFrame("FourierCSP: 相互相関関数による音源位置同定 " + version);
		}
		// Window mode builds the UI in the constructor because no applet container will call init.
		frame.getContentPane().add(new FourierCSP("Win"));
		frame.setSize(650, 600);
		frame.setVisible(true);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}

	/**
	 * Used by an applet container, which calls init itself.
	 */
	public FourierCSP() { }
	public FourierCSP(String str) { 
		init();
	}

	public void init() {
		if (appletMode == 1) {
			// In applet mode the param0 parameter must be present and numeric, or parseInt throws.
			param0 = Integer.parseInt(getParameter("param0"));
			System.out.println("param0="+param0);
		}

		Container c = getContentPane();
		c.setLayout(new GridLayout(2,2));

		border1 = BorderFactory.createLineBorder(Color.GREEN, 1);
		border2 = BorderFactory.createLineBorder(Color.ORANGE, 2);

		// パネル1
		p1.setLayout(new BorderLayout());
		p10.setLayout(new GridLayout(2,3));
		p10.add(lab11); setBF1(lab11);
		p10.add(lab12); setBF1(lab12);
		p10.add(btnCalc);
		p10.add(tf11); tf11.setEnabled(false);
		p10.add(cb1);
		p10.add(btnDisp);
		p1.add(p10, "North");
		// Each drawing panel stores its current size in shared fields before delegating, so the
		// paint methods and the mouse-to-metre conversions use the last painted size.
		p11 = new JPanel() {
			public void paint(Graphics g) {
				super.paint(g);
				w1 = getWidth();
				h1 = getHeight();
				paint1(g);
			}
		};
		p1.add(p11);
		p1.setBorder(border2);
		c.add(p1);

		// パネル2
		p2.setLayout(new BorderLayout());
		p2.add(lab2,"North"); setBF1(lab2);
		p21 = new JPanel() {
			public void paint(Graphics g) {
				super.paint(g);
				w2 = getWidth();
				h2 = getHeight();
				paint2(g);
			}
		};
		p2.add(p21);
		p2.setBorder(border2);
		c.add(p2);

		// パネル3
		p3.setLayout(new BorderLayout());
		// CSP mode plots the cross-spectrum here; correlation mode shows instead a scrolling text
		// list of normalized correlation values filled by setCCF.
		if (param0==0) {
			p3.add(lab3, "North"); setBF1(lab3);
			p31 = new JPanel() {
				public void paint(Graphics g) {
					super.paint(g);
					w3 = getWidth();
					h3 = getHeight();
					paint3(g);
				}
			};
			p3.add(p31);
			p32.setLayout(new GridLayout(2,1));
			p32.add(lab31); setBF1(lab31);
			p32.add(lab32); setBF1(lab32);
			p3.add(p32, "South");
		}
		else {
			lab3.setText("相互相関関数の値（正規化）");
			p3.add(lab3, "North"); setBF1(lab3);
			ta3.setFont(new Font("Monospaced",Font.PLAIN,15));
			ta3.setBackground(new Color(0xffffcc));
			sp = new JScrollPane(ta3);
			p3.add(sp);
		}
		p3.setBorder(border2);
		c.add(p3);

		// パネル4
		p4.setLayout(new BorderLayout());
		if (param0==1) {
			lab4.setText("相互相関関数（グラフ）");
		}
		p4.add(lab4, "North"); setBF1(lab4);
		p41 = new JPanel() {
			public void paint(Graphics g) {
				super.paint(g);
				w4 = getWidth();
				h4 = getHeight();
				paint4(g);
			}
		};
		p4.add(p41);
		p42.setLayout(new GridLayout(2,4));
		p42.add(lab41); setBF1(lab41); p42.add(lab42); setBF1(lab42);
		p42.add(lab43); setBF1(lab43); p42.add(lab44); setBF1(lab44);
		p42.add(lab41a); setBF1(lab41a); p42.add(lab42a); setBF1(lab42a);
		p42.add(lab43a); setBF1(lab43a); p42.add(lab44a); setBF1(lab44a);
		p4.add(p42, "South");
		p4.setBorder(border2);
		c.add(p4);

		// リスナ
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				Object evt = ae.getSource();
				if (evt==btnCalc) {
					calc();
				}
				if (evt==btnDisp) {
					// Toggles the area shading: turning it on builds pa, turning it off drops pa
					// and zeroes w10 so the next build is not skipped by the size check.
					if (dFlag==0) {
						calcArea();
					}
					else {
						pa = null;
						w10=0;
					}
					dFlag = 1-dFlag;
				}
				repaint();
			}
		};
		btnCalc.addActionListener(al);
		btnDisp.addActionListener(al);

		ItemListener il = new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				// JComboBox reports both the item losing selection and the new one; only the newly
				// selected item is handled.
				if (ie.getStateChange()==ItemEvent.DESELECTED) return;
				Object eve = ie.getSource();
				if (eve==cb1) {
					int k = cb1.getSelectedIndex();
					for (int i=0; i<3; i++) {
						mpos[i][0] = mpos1[k][i][0];
						mpos[i][1] = mpos1[k][i][1];
					}
					// Zeroing w10 makes calcArea rebuild for the new microphones, and clearing
					// d[0], d[1] hides the clicked-source marker and hyperbola drawn for the old
					// layout.
					w10=0;
					d[1]=d[0]=0.0; 
				}
				repaint();
			}
		};
		cb1.addItemListener(il);

		p11.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				Toolkit.getDefaultToolkit().beep();
				setSound(e);
				// The text list is cleared because it belonged to the previous signals.
				ta3.setText("");
			}
		});

		p11.addMouseMotionListener(new MouseMotionListener() {
			public void mouseMoved(MouseEvent evt) {
				// The whole applet repaints so the coordinate readout follows the pointer.
				xpos1 = evt.getX(); ypos1 = evt.getY();
				repaint();
			}
			public void mouseDragged(MouseEvent e) { }
		});
		p21.addMouseMotionListener(new MouseMotionListener() {
			public void mouseMoved(MouseEvent evt) {
				xpos2 = evt.getX(); ypos2 = evt.getY();
				repaint();
			}
			public void mouseDragged(MouseEvent e) { }
		});
		p41.addMouseMotionListener(new MouseMotionListener() {
			public void mouseMoved(MouseEvent evt) {
				xpos4 = evt.getX(); ypos4 = evt.getY();
				repaint();
			}
			public void mouseDragged(MouseEvent evt) { }
		});
		repaint();
	}

	public void calc() {
		// Without a click sa holds no signal, so there is nothing to correlate.
		if (sposx==999.0) {
			return;
		}
		if (param0==0) {				// CSP係数
			d12c[0] = calc_csp(N, sa[0], sa[1], arg[0], s_ifftr[0], s_iffti[0]);
		}
		else {							// 相互相関係数（実数）
			d12c[0] = calc_ccf(N, sa[0], sa[1], arg[0]);
		}
		// calc_csp and calc_ccf both leave their peak in m_val, so it must be copied before the
		// second pair overwrites it.
		m_csp[0] = m_val;
		// Lag to metres: 24 samples give 24*340/8200 ≈ 0.995 m.
		lab41a.setText(df3.format(d12c[0]*vel/Fs));

		if (param0==0) {				// CSP係数
			d12c[1] = calc_csp(N, sa[0], sa[2], arg[1], s_ifftr[1], s_iffti[1]);
		}
		else {							// 相互相関係数（実数）
			d12c[1] = calc_ccf(N, sa[0], sa[2], arg[1]);
		}
		m_csp[1] = m_val;
		lab42a.setText(df3.format(d12c[1]*vel/Fs));

		// 交点計算
		double a2=mpos[1][0], b2=-d12c[0]*vel/Fs/2, bb=Math.sqrt(Math.abs(a2*a2-b2*b2));
		// The mics 1-3 hyperbola uses the same form, rotated by th1 and moved to the midpoint of
		// those two microphones.
		double a3=Math.sqrt((mpos[0][0]-mpos[2][0])*(mpos[0][0]-mpos[2][0])+(mpos[0][1]-mpos[2][1])*(mpos[0][1]-mpos[2][1]))/2;
		double b3=-d12c[1]*vel/Fs/2, cc=Math.sqrt(Math.abs(a3*a3-b3*b3));
		double th1=Math.atan2(mpos[2][1]-mpos[0][1],mpos[2][0]-mpos[0][0]);
		double mpx = (mpos[0][0]+mpos[2][0])/2, mpy=(mpos[0][1]+mpos[2][1])/2;
		// Search box x in (-nx1/2, nx1/2), y in (-5, 10), the plotted area; nx1/2 is integer
		// division, 10 for nx1 = 20.
		double nnx1=-nx1/2, nnx2=-nnx1, nny1=-5.0, nny2=10;		// 探索範囲
		double mind=1e10, t, x1, y1, x2=0, y2=0, x3;
		// Walks the mics 1-3 hyperbola in 4000 steps of its parameter t, evaluates the mics 1-2
		// hyperbola at the same y and keeps the y where the two x values lie closest; if no point
		// falls inside the box, sx and sy keep their previous values.
		for (t=-20.0; t<20.0; t+=0.01) {
			x2 = b3*Math.sqrt(1+t*t/cc/cc);
			x1 = x2*Math.cos(th1)-t*Math.sin(th1)+mpx;
			y1 = x2*Math.sin(th1)+t*Math.cos(th1)+mpy;
			y2 = y1;
			x3 = b2*Math.sqrt(1+y2*y2/bb/bb);
			// 探索範囲内にある点のみ
			if ((x1-nnx1)*(x1-nnx2)<0 && (y1-nny1)*(y1-nny2)<0) {
				if (Math.abs(x3-x1)<mind) {
					sx = x3; sy = y2; mind=Math.abs(x3-x1);
				}
			}
		}
		// Runs in both modes, so the text list is filled even when it is not on screen.
		setCCF();
		lab43a.setText(df3.format(sx));
		lab44a.setText(df3.format(sy));
	}

	/**
	 * Finds the lag by phase transform: both signals are transformed, each bin of F1 times
	 * conj(F2) is divided by |F1||F2| so only phase remains (kept in outr, outi), the result is
	 * inverse transformed, and its magnitude per lag goes to shift with the peak in m_val. Returns
	 * -k0 below n/2, n-k0 above it and 9999 at exactly n/2; for n = 1024 a peak at 1000 gives 24,
	 * one at 10 gives -10.
	 */
	public int calc_csp(int n, int[] s1, int[] s2, double[] shift, double[] outr, double[] outi) {
		double[] f1r = new double[n], f1i = new double[n];
		double[] f2r = new double[n], f2i = new double[n];
		double[] br1r = new double[n], br1i = new double[n];
		double[] fs1r = new double[n], fs1i = new double[n];
		double[] br2r = new double[n], br2i = new double[n];
		double[] fs2r = new double[n], fs2i = new double[n];
		double[] brsr = new double[n], brsi = new double[n];
		double[] fftr = new double[n], ffti = new double[n];
		int    k0=0, k, nn=0;
		m_val = 0;

		for (k=0; k<n; k++) {
			// Zero samples are rewritten to 1 in the caller's arrays, so sa itself changes.
			if (s1[k]==0) s1[k]=1;
			if (s2[k]==0) s2[k]=1;
			f1r[k] = s1[k]; f1i[k] = 0.0;
			f2r[k] = s2[k]; f2i[k] = 0.0;
		}
		// Counts halvings to get nn = log2(n), 10 for n = 1024.
		k=n;
		while(k!=1) {
			k /= 2;
			nn++;
		}
		// fft expects bit-reversed input, so each transform first goes through bit_reverse into a
		// scratch pair.
		bit_reverse(n, nn, f1r, f1i, br1r, br1i);
		fft(n, nn, br1r, br1i, fs1r, fs1i);
		bit_reverse(n, nn, f2r, f2i, br2r, br2i);
		fft(n, nn, br2r, br2i, fs2r, fs2i);
		for (k=0; k<n; k++) {
			double denom = Math.sqrt(fs1r[k]*fs1r[k] + fs1i[k]*fs1i[k]) 
				         * Math.sqrt(fs2r[k]*fs2r[k] + fs2i[k]*fs2i[k]);
			outr[k] = (fs1r[k]*fs2r[k] + fs1i[k]*fs2i[k])/denom;
			outi[k] = (fs1i[k]*fs2r[k] - fs1r[k]*fs2i[k])/denom;
		}
		bit_reverse(n, nn, outr, outi, brsr, brsi);
		ifft(n, nn, brsr, brsi, fftr, ffti);
		for (k=0; k<n; k++) {
			shift[k] = Math.sqrt(fftr[k]*fftr[k] + ffti[k]*ffti[k]);
			// Strict comparison keeps the first of equal peaks.
			if (shift[k]>m_val) {
				m_val = shift[k];
				k0=k;
			}
		}
		if (k0<n/2) return -k0;
		else if (k0>(n-n/2)) return n-k0;
		else return 9999;
	}

	/**
	 * Direct circular cross-correlation: shift[k] is the mean of s1[i]*s2[(i+k) mod n], costing
	 * n*n products. The largest positive value picks k0, and indexes from n/2 up read as negative
	 * lags, so for n = 1024 k0 = 1000 returns -24; if no value is positive, m_val and k0 stay 0.
	 */
	public int calc_ccf(int n, int[] s1, int[] s2, double[] shift) {
		int    k0=0, k, i;
		double vv;
		m_val = 0;

		for (k=0; k<n; k++) {
			vv = 0;
			for (i=0; i<n; i++) {
				vv+=s1[i]*s2[(i+k)%n];
			}
			shift[k] = vv/n;
			if (shift[k]>m_val) {
				m_val = shift[k];
				k0=k;
			}
		}
		if (k0<n/2) return k0;
		else return (k0-n);
	}

	/**
	 * Builds pa from the microphone layout alone and skips the work while the panel size equals
	 * the one it last built for, so code that moves the microphones must zero w10 first.
	 */
	public void calcArea() {
		if (w1==w10 && h1==h10) return;
		w10=w1; h10=h1;
		double pi = Math.PI, x, y;
		int xx, yy;
		pa = new int[w1*h1]; 
		double cc = Math.sqrt((mpos[0][0]-mpos[1][0])*(mpos[0][0]-mpos[1][0])+(mpos[0][1]-mpos[1][1])*(mpos[0][1]-mpos[1][1]))/2;
		double cc2 = Math.sqrt((mpos[0][0]-mpos[2][0])*(mpos[0][0]-mpos[2][0])+(mpos[0][1]-mpos[2][1])*(mpos[0][1]-mpos[2][1]))/2;
		double thb1 = Math.atan2(mpos[1][1]-mpos[0][1],mpos[1][0]-mpos[0][0]);
		double thb2=Math.atan2(mpos[2][1]-mpos[0][1], mpos[2][0]-mpos[0][0]);
		for (xx=dx1; xx<w1-dx1; xx++) {
			// Pixel to metres with the same mapping paint1 uses, x starting at -nx1/2 on the left
			// margin.
			x = -nx1/2+(double)(xx-dx1)*nx1/(w1-2*dx1);
			for (yy=dy1; yy<h1-dy1; yy++) {
				y = -(double)(yy-y10)*ny1/(h1-2*dy1);
				double d1=(x-mpos[0][0])*(x-mpos[0][0])+(y-mpos[0][1])*(y-mpos[0][1]);
				double d2=(x-mpos[1][0])*(x-mpos[1][0])+(y-mpos[1][1])*(y-mpos[1][1]);
				double d3=(x-mpos[2][0])*(x-mpos[2][0])+(y-mpos[2][1])*(y-mpos[2][1]);
				// ww1, ww2 are half the path differences to mics 1-2 and 1-3; where |ww| exceeds
				// the half spacing the root is NaN, every comparison below is false and the pixel
				// stays 0.
				double ww1 = (Math.sqrt(d1)-Math.sqrt(d2))/2;
				double th1 = Math.atan2(Math.sqrt(cc*cc-ww1*ww1),ww1);
				double ww2 = (Math.sqrt(d1)-Math.sqrt(d3))/2;
				double th2 = Math.atan2(Math.sqrt(cc2*cc2-ww2*ww2),ww2);
				// Branches split on whether mic 1 is farther than mic 2 and than mic 3 (d values
				// are squared distances); each writes its code only when its angle test holds.
				if (d1>d2 && d1>d3) {
					if (thb1 + th1 > thb2 + th2) {
						pa[xx+w1*yy] = 1;
					}
					if (thb1 - th1 > thb2 - th2) {
						pa[xx+w1*yy] = 1;
					}
				}
				else if (d1<=d2 && d1>d3) {
					if (thb1 + th1 > thb2 + th2) {
						pa[xx+w1*yy] = 2;
					}
				}
				else if (d1<=d2 && d1<=d3) {
					if (thb1 + (2*pi-th1) < thb2 + th2) {
						pa[xx+w1*yy] = 3;
					}
				}
				else {
					if (thb1 - th1 > thb2 - th2) {
						pa[xx+w1*yy] = 4;
					}
				}
			}
		}
	}

	// エラーメッセージ
	public void errMes(String str) {
		JOptionPane.showMessageDialog(pf, str, "error", JOptionPane.ERROR_MESSAGE);
	}

	// 軸線の描画 for p11
	public void paint1(Graphics g) {
		int i, xx=0, yy=0, x2=0, y2=0, r=3;		// 円マークの半径
		// nx1 metres across and ny1 metres tall; calc, setSound and calcArea read these, so they
		// hold only after the first paint.
		nx1 = 20; ny1 = 15;		// x, y方向の軸目盛数
		// Margins are a twentieth of the panel and y10 lies two thirds down the plot so y runs
		// from -5 to 10; for h1 = 300, dy1 = 15 and y10 = 15 + 270*2/3 = 195.
		dx1 = w1/20; dy1 = h1/20; x10 = w1/2; y10 = dy1+(h1-2*dy1)*2/3;
		// pa is non-null only while the area display is on.
		if (pa!=null) {
			paint1Area(g);
		}
		g.setColor(new Color(0xcccccc));
	 	for (i=-10; i<=10; i++) {
	 		xx = x10+(w1-2*dx1)*i/nx1;
			g.drawLine(xx, dy1, xx, h1-dy1);
	 	}
	 	for (i=-5; i<=10; i++) {
	 		yy = y10-(h1-2*dy1)*i/ny1;
			g.drawLine(dx1, yy, w1-dx1, yy);
	 	}
		g.setColor(Color.GREEN);
		double a=mpos[1][0];
		// Reference family of 18 mics 1-2 hyperbolas with half differences from -0.9a to 0.9a in
		// steps of a/10.
		for (i=-9; i<10; i++) {
			if (i==0) continue;
			double b = a*i/10;
			paint1Curve(g, a, b);		// 双曲線の描画
		}
		g.setColor(Color.BLACK);
		// 軸線と方向の表示
		g.drawLine(dx1, y10, w1-dx1, y10);
		g.drawLine(x10, dy1, x10, h1-dy1);
		g.drawString("x", w1-dx1+2, y10);
		g.drawString("y", x10-10, dy1);
	 	// 目盛の表示
	 	for (i=-10; i<=10; i+=5) {
	 		xx = x10+(w1-2*dx1)*i/nx1;
			g.drawLine(xx, y10, xx, y10+5);
	 	}
	 	for (i=-5; i<=10; i+=5) {
	 		yy = y10-(h1-2*dy1)*i/ny1;
			g.drawLine(x10, yy, x10-5, yy);
	 	}
		g.setColor(Color.RED);
		// マイク位置マーク
		for (i=0; i<3; i++) {
			xx = x10+(int)((w1-2*dx1)*mpos[i][0]/nx1);
			yy = y10-(int)((h1-2*dy1)*mpos[i][1]/ny1);
			g.fillOval(xx-r, yy-r, 2*r, 2*r);
			g.drawString(""+(i+1), xx+2*r, yy+2*r);
		}
		// マウス位置の座標の表示
		g.setColor(Color.BLUE);
		if (xpos1>dx1 && xpos1<w1-dx1 && ypos1>dy1 && ypos1<h1-dy1) {
			// Inverse of the metre-to-pixel mapping, y flipped because pixels grow downward.
			double mx = (double)(xpos1-x10)*nx1/(w1-2*dx1), my=-(double)(ypos1-y10)*ny1/(h1-2*dy1);
			g.drawString(" ("+df3.format(mx)+", "+df3.format(my)+")", dx1, h1-1);
		}
		// マウスをクリックした音源位置の表示
		if (d[0]>0 || d[1]>0) {
			g.drawRect(x10+(int)((w1-2*dx1)*sposx/nx1)-r, y10-(int)((h1-2*dy1)*sposy/ny1)-r, 2*r, 2*r);
			// (d[0]-d[1])/2 is positive when mic 1 is farther, giving the branch on mic 2's side.
			paint1Curve(g, a, (d[0]-d[1])/2.0);		// 双曲線の描画
			g.drawString("mic: x = "+df3.format(sposx)+"  y = "+df3.format(sposy)+"(m)", x10, h1-1);
		}
		// CSP係数の値をもとに推定した点と双曲線を表示
		if (m_val>0) {
			g.setColor(Color.MAGENTA);
			g.drawRect(x10+(int)((w1-2*dx1)*sx/nx1)-r, y10-(int)((h1-2*dy1)*sy/ny1)-r, 2*r, 2*r);
			// Uses the same b as calc, so the drawn curve is the one calc intersected.
			paint1Curve(g, a, -d12c[0]*vel/Fs/2);		// 双曲線の描画
			paint1Curve2(g);		// 双曲線の描画
		}
	}

	public void paint1Area(Graphics g) {
		// calcArea returns at once unless the size changed, so this rebuilds only after a resize.
		calcArea();
		for (int i=0; i<w1; i++) {
			for (int j=0; j<h1; j++) {
				if (pa[i+w1*j]>0) {
					g.setColor(new Color(0xffcccc));
					g.drawRect(i, j, 1, 1);
				}
			}
		}	
	}
	public void paint1Curve(Graphics g, double a, double b) {
		int xx=0,yy=0,x2=0,y2=0;
		// Branch on the right when b > 0, left when b < 0; for a = 7, b = 3.5, bb = sqrt(49 -
		// 12.25) ≈ 6.06 and the curve crosses y = 0 at x = 3.5.
		double bb=Math.sqrt(Math.abs(a*a-b*b));
		for (double y=-5.0; y<12.0; y+=0.1) {
			double x1 = b*Math.sqrt(1+y*y/bb/bb);
			x2 = x10+(int)((w1-2*dx1)*x1/nx1);
			y2 = y10-(int)((h1-2*dy1)*y/ny1);
			// The first sample only sets the start point.
			if (y>-5.0) g.drawLine(xx, yy, x2, y2);
			xx = x2; yy = y2;
		}
	}
	//  双曲線の描画（マイク1-3）
	public void paint1Curve2(Graphics g) {
		int xx = 0, yy = 0, x3, y3;
		// For the first preset, mics 1 (-7,0) and 3 (0,7): a2 = sqrt(98)/2 ≈ 4.95, th = 45
		// degrees, centre (-3.5, 3.5).
		double a2=Math.sqrt((mpos[0][0]-mpos[2][0])*(mpos[0][0]-mpos[2][0])+(mpos[0][1]-mpos[2][1])*(mpos[0][1]-mpos[2][1]))/2;
		double b2=-d12c[1]*vel/Fs/2, bb=Math.sqrt(Math.abs(a2*a2-b2*b2));
		double th=Math.atan2(mpos[2][1]-mpos[0][1],mpos[2][0]-mpos[0][0]);
		double mpx = (mpos[0][0]+mpos[2][0])/2, mpy=(mpos[0][1]+mpos[2][1])/2;
		double t;
		for (t=-20.0; t<=20.0; t+=0.1) {
			double x1 = b2*Math.sqrt(1+t*t/bb/bb);
			// Rotates the axis-aligned point by th and shifts it to the midpoint.
			double x2 = x1*Math.cos(th)-t*Math.sin(th)+mpx;
			double y2 = x1*Math.sin(th)+t*Math.cos(th)+mpy;
			x3 = x10+(int)((w1-2*dx1)*x2/nx1);
			y3 = y10-(int)((h1-2*dy1)*y2/ny1);
			if (t>-20.0) g.drawLine(xx, yy, x3, y3);
			xx = x3; yy = y3;
		}
	}

	// マイクロホン音声データの描画　for p21
	public void paint2(Graphics g) {
		int i, j, xx=0, yy=0, xx0=0, yy0=0, dy;
		dx2 = w2/10; dy2 = h2/20; x20 = dx2;
		// A sample equal to fmax reaches dy pixels from the trace's baseline.
		dy=h2/8;	// 波形の振幅幅
		for (i=0; i<3; i++) {
			g.setColor(Color.BLACK);
			// Each trace is centred in its own third of the panel.
			y20 = h2/6+h2*i/3;
			g.drawLine(x20, y20, w2-dx2, y20);
			g.drawLine(x20, y20-dy, x20, y20+dy);
			g.drawString("mic-"+(i+1), 2, y20-dy);
			// Tick every 100 samples, numbered every 500.
			for (j=0; j<N; j+=100) {
				xx = x20+(w2-2*dx2)*j/N;
				g.drawLine(xx, y20, xx, y20+5);
				if (j%500==0) g.drawString(""+j, xx-10, h2-dy2/4);
			}
			g.setColor(Color.BLUE);
			for (j=0; j<N; j++) {
				xx = x20+(w2-2*dx2)*j/N;
				yy = y20-dy*sa[i][j]/fmax;
				if (j>0) g.drawLine(xx0, yy0, xx, yy);
				xx0 = xx; yy0 = yy;
			}
		}
		if (xpos2>dx2 && xpos2<w2-dx2 && ypos2>0 && ypos2<h2) {
			g.setColor(Color.RED);
			g.drawLine(xpos2, dy2, xpos2, h2-dy2);
			// Sample index under the pointer, the inverse of the x mapping above.
			g.drawString(""+N*(xpos2-dx2)/(w2-2*dx2), xpos2, dy2);
		}
	}

	// CSP係数の描画　for p31
	public void paint3(Graphics g) {
		int i, j, xx=0, yy=0, xx0=0, yy0=0, dy;
		dx3 = w3/10; dy3 = h3/10; x30 = dx3;
		// Amplitude is a quarter of the panel height less two margins.
		dy=(h3/2-2*dy3)/2;	// 波形の振幅幅
		for (i=0; i<2; i++) {
			g.setColor(Color.BLACK);
			y30 = h3/4+h3/2*i ;
			g.drawLine(x30, y30, w3-dx3, y30);
			g.drawLine(x30, y30-dy, x30, y30+dy);
			g.drawString("mic-1："+(i+2), 2, y30-dy);
			for (j=0; j<N; j+=100) {
				xx = x30+(w3-2*dx3)*j/N;
				g.drawLine(xx, y30, xx, y30+5);
				if (j%500==0) g.drawString(""+j, xx-10, h3-dy3/4);
			}
			// Curves are drawn only after calc has run for the current signals.
			if (m_csp[i]!=0.0) {
				g.setColor(Color.BLUE);
				for (j=0; j<N; j++) {
					xx = x30+(w3-2*dx3)*j/N;
					// Each component of the normalized cross-spectrum has magnitude at most 1, so
					// dy bounds the swing.
					yy = y30-(int)(dy*s_ifftr[i][j]);
					if (j>0) g.drawLine(xx0, yy0, xx, yy);
					xx0 = xx; yy0 = yy;
				}
				g.setColor(Color.GREEN);
				for (j=0; j<N; j++) {
					xx = x30+(w3-2*dx3)*j/N;
					yy = y30-(int)(dy*s_iffti[i][j]);
					if (j>0) g.drawLine(xx0, yy0, xx, yy);
					xx0 = xx; yy0 = yy;
				}
			}
		}
	}

	// 位相差の描画　for p41
	public void paint4(Graphics g) {
		int i, j, xx=0, yy=0, xx0=0, yy0=0, dy;
		dx4 = w4/10; dy4 = h4/10; x40 = dx4;
		// CSP values are magnitudes, never negative, so the baseline sits low with an upward axis
		// only; correlation values can be negative, so that mode halves dy and centres the axis.
		dy=h4/2-2*dy4;	// 位相差の軸の幅
		if (param0==1) dy /= 2;
		for (i=0; i<2; i++) {
			g.setColor(Color.BLACK);
			if (param0==0)
				y40 = h4/2-dy4+h4/2*i ;
			else
				y40 = h4/4+h4/2*i ;
			g.drawLine(x40, y40, w4-dx4, y40);
			if (param0==0)
				g.drawLine(x40, y40, x40, y40-dy);
			else
				g.drawLine(x40, y40+dy, x40, y40-dy);
			g.drawString("mic-1："+(i+2), 2, y40-dy);
			for (j=0; j<N; j+=100) {
				xx = x40+(w4-2*dx4)*j/N;
				g.drawLine(xx, y40, xx, y40+5);
				if (j%500==0) g.drawString(""+j, xx-10, h4-dy4/4);
			}
			if (m_csp[i]!=0.0) {
				g.drawString("位相差："+d12c[i], h4/2, y40-dy);
				g.setColor(Color.BLUE);
				for (j=0; j<N; j++) {
					xx = x40+(w4-2*dx4)*j/N;
					// Dividing by the pair's peak makes the peak reach dy.
					yy = y40-(int)(dy*arg[i][j]/m_csp[i]);
					if (j>0) g.drawLine(xx0, yy0, xx, yy);
					xx0 = xx; yy0 = yy;
				}
			}
		}
		if (xpos4>dx4 && xpos4<w4-dx4 && ypos4>0 && ypos4<h4) {
			g.setColor(Color.RED);
			g.drawLine(xpos4, dy4, xpos4, h4-dy4);
			j = N*(xpos4-dx4)/(w4-2*dx4);
			// Shows j and N - j, the same position read as a lag from either end of the circular
			// range.
			g.drawString(""+j+"("+(N-j)+")", xpos4, dy4/2);
		}
	}

	public void run() {
	}

	public void setEnable(boolean flag) {
		btnCalc.setEnabled(flag);
	}

	public void setBF1(JLabel lab) {
		lab.setBorder(BorderFactory.createLineBorder(Color.GREEN, 1));
		lab.setForeground(Color.BLUE);
	}

	// 相互相関関数の表示
	public void setCCF() {
		int k;
		ta3.setText("");
		ta3.append("   k: 　 mic-1:2    mic-1:3 \n");
		for (k=0; k<N; k++) {
			// Each column is divided by its peak, so the peak row reads 1.000000.
			ta3.append(str4(k)+":　"+str9d(arg[0][k]/m_csp[0])+"  "+str9d(arg[1][k]/m_csp[1])+"\n");
		}
		ta3.setCaretPosition(0);
	}

	// 音声波形データのセット
	public void setSound(MouseEvent e) {
		Random rand = new Random();
		int i, j, k;

		int xx=e.getX(), yy=e.getY();
		// Pixel to metres, the same mapping paint1 uses for its readout.
		sposx = (double)(xx-x10)*nx1/(w1-2*dx1);
		sposy = -(double)(yy-y10)*ny1/(h1-2*dy1);

		for (i=0; i<3; i++) {
			d[i] = Math.sqrt((sposx-mpos[i][0])*(sposx-mpos[i][0])+(sposy-mpos[i][1])*(sposy-mpos[i][1])); 
			// Travel time in samples: 10 m gives 8200*10/340 ≈ 241.2, truncated to 241.
			idx0[i] = (int)(Fs*d[i]/vel);
		}

		double fVal;
		for (i=0; i<3; i++) {
			// A time-based seed differing per microphone adds 0 to 9 samples of arrival jitter.
			rand.setSeed(new Date().getTime()+i*100L);
			int k2 = idx0[i]+rand.nextInt(10);		// 到達遅れに小さなばらつきを加える
			// Reseeding with a fixed value gives every microphone the same fVal and the same
			// per-sample random factors, so the three signals share one shape and differ only in
			// start index.
			rand.setSeed(12345);
			fVal = 0.5+0.5*rand.nextDouble();
			for (j=0; j<N; j++) {
				k = j-k2;
				// Silent until the wave arrives.
				if (k<0) sa[i][j] = 0;
				else {
					// Five sine cycles across N samples, times a random factor in [0,1) and a
					// linear decay from 1 toward 1 - fVal.
					sa[i][j] = 
						(int)(fmax*Math.sin(2.0*Math.PI*k*5/N)*rand.nextDouble()*(1.0-(double)k/N*fVal));
				}
			}
		}
		// Marks the old results stale so the plots stop drawing them until calc runs again.
		m_csp[0] = m_csp[1] = m_val = 0.0;
		repaint();
	}

	String str4(int k) {
		// Right-aligns k in four characters: 7 gives three spaces then 7; longer numbers keep only
		// their last four digits.
		String str = "    "+k;
		return(str.substring(str.length()-4));
	}

	String str9d(double dd) {
		// Right-aligns the six-decimal value in nine characters, room for a sign and one integer
		// digit.
		String str = "   "+df6.format(dd);
		return(str.substring(str.length()-9));
	}

	/*  fft(n, nn, ar, ai, br, bi): 高速フーリエ変換
	 *	  n  : サンプル数(2^N＝n)
	 *	  nn : n=2^Nの２を底とするNの値
	 *	  
	 *	  ar : 実数部の実数値配列    ai : 虚数部の実数値配列
	 *	  br : 結果の実数部の実数値配列
	 *	  bi : 結果の虚数部の実数値配列
	 */
	public int fft (int n, int nn, double[] ar, double[] ai, double[] br, double[] bi) {
		// Iterative radix-2 transform over copies pr, pi; input must already be bit-reversed and n
		// = 2^nn. table keeps cos in its lower half and sin in its upper half for the current
		// stage.
		double[]  table = new double[n],	/*  三角関数のテーブル               */
		pr   = new double[n],	/*  計算過程での実数部             */
		pi   = new double[n];	/*  計算過程での虚数部             */

		int p, nh, d, i, k, r, q;
		double thth;

		for (i = 0; i < n; i++) {
			br[i] = 0.0;
			bi[i] = 0.0;
		}

		thth = 2.0*Math.PI/n;
		nh   = n/2;
		d    = 1;
		/*  入力の初期値設定 */
		for (i = 0; i < n; i++) {
			pr[i] = ar[i];
			pi[i] = ai[i];
		}
		/*  3重ループ(バタフライの繰返し) */
		for (p = 0; p < nn; p++) {
			/*  予め各段に必要な三角関数の値を求めておく　*/
			for (k = 0; k < d; k++) {
				// At a stage with span d, nh = n/(2d), so the angle is pi*k/d, the twiddle factors
				// for that span.
				table[k] = Math.cos (thth*k*nh);
				table[k+n/2] = Math.sin (thth*k*nh);
			}
			k=0; r=0;
			// k walks the array and r counts butterflies in the current block; after d of them k
			// skips the d partner entries already updated.
			while (k<n) {
				q = k%d;
				if (r < d) {
				double tr, ti;
				// Multiplies the partner by e^(-i*angle); the butterfly then stores the sum and
				// the difference.
				tr = pr[k+d] * table[q] + pi[k+d] * table[q+n/2];
				ti = pi[k+d] * table[q] - pr[k+d] * table[q+n/2];
				pr[k+d] = pr[k] - tr;
				pr[k]   = pr[k] + tr;
				pi[k+d] = pi[k] - ti;
				pi[k]   = pi[k] + ti;
				r++; k++;
			} else {
				r = 0; k += d;
			}
			}
			/*  データ数を半分にして，節点の数を２倍にする  */
			nh /= 2;
			d *= 2;
		}
		for (i = 0; i < n; i++) {
			br[i] = pr[i];
			bi[i] = pi[i];
		}
		return (0);
	}

	/*  ifft(n, nn, ar, ai, br, bi ): 高速逆フーリエ変換
	 *  パラメータは全てｆｆｔ関数と同じ
	 */

	public int ifft (int n, int nn, double[] ar, double[] ai, double[] br, double[] bi) {
		double[]  table = new double[n],	/*  三角関数のテーブル               */
		pr   = new double[n],	/*  計算過程での実数部             */
		pi   = new double[n];	/*  計算過程での虚数部             */
		double tr, ti;
		int p, nh, d, i, k, q, r;
		double thth;
    
		for (i = 0; i < n; i++) {
			br[i] = 0.0;
			bi[i] = 0.0;
		}

		thth = 2.0*Math.PI/n;
		nh   = n/2;
		d    = 1;
		/*  入力の初期値設定 */
		for (i = 0; i < n; i++) {
			pr[i] = ar[i];
			pi[i] = ai[i];
		}
		/*  3重ループ(バタフライの繰返し) */
		for (p = 0; p < nn; p++) {
			/*  予め各段に必要な三角関数の値を求めておく　*/
			for (k = 0; k < d; k++) {
				table[k] = Math.cos (thth*k*nh);
				// Negating the sine makes the twiddle e^(+i*angle), the only change from fft
				// besides dividing by n.
				table[k+n/2] = -Math.sin (thth*k*nh);
			}
			k=0; r=0;
			while (k<n) {
				q = k%d;
				if (r < d) {
				tr = pr[k+d] * table[q] + pi[k+d] * table[q+n/2];
				ti = pi[k+d] * table[q] - pr[k+d] * table[q+n/2];
				pr[k+d] = pr[k] - tr;
				pr[k]   = pr[k] + tr;
				pi[k+d] = pi[k] - ti;
				pi[k]   = pi[k] + ti;
				r++; k++;
			} else {
				r = 0; k += d;
			}
			}
			/*  データ数を半分にして，節点の数を２倍にする  */
			nh /= 2;
			d *= 2;
		}
		/*  フーリエ逆変換では値をｎで割る */
		for (i = 0; i < n; i++) {
			br[i] = pr[i]/n;
			bi[i] = pi[i]/n;
		}
		return (0);
	}

	/*  bit_reverse(n, nn, ar, ai, br, bi): ビット反転変換 
	 */
	public int bit_reverse (int n, int nn, double[] ar, double[] ai, double[] br, double[] bi) {
		int j, i, m, r;
    
		for (i = 0; i < n; i++) {
		// Reverses the low nn bits of i: with nn = 3, i = 6 (110) goes to r = 3 (011) and i = 1
		// goes to 4.
		j = i;
		r = 0;
		for (m = 0; m < nn; m ++) {
			int q;
			q = j%2;
			j = j/2;
			if (m == 0)
			r = q;
			else
			r = (r*2)+q;
		}
		// Writes to separate output arrays because reordering in place would overwrite unread
		// entries.
		br[r] = ar[i];
		bi[r] = ai[i];
		}
		return(0);
	}
 
	/*  vepd(v1, v2): ベクトル外積計算
	 *  v1: 外積の計算を行うベクトル（配列） 
	 *  v2: 外積の計算を行うベクトル（配列） 
	 *  戻り値: 外積の結果
	 */
	public double[] vepd(double[] v1, double[] v2) {
		// Cross product of two three-component vectors, returned in a new array.
		double[] ans = new double[3];
		ans[0] = v1[1]*v2[2]-v1[2]*v2[1];
		ans[1] = v1[2]*v2[0]-v1[0]*v2[2];
		ans[2] = v1[0]*v2[1]-v1[1]*v2[0];
		return(ans);
	}

	public double vipd(double[] v1, double[] v2) {
		// Dot product over the first three components.
		double ans = v1[0]*v2[0]+v1[1]*v2[1]+v1[2]*v2[2];
		return(ans);
	}

	/*  vlen(x) : ベクトルの長さを求める
	 */
 	public double    vlen(double[] xx) {
		double ans;

		// Euclidean length over the first three components.
		ans = Math.sqrt(xx[0]*xx[0]+xx[1]*xx[1]+xx[2]*xx[2]); 
		return(ans);
	}
	/*  vlen(x,y) : ２点間の距離を求める
	 */
 	public double    vlen(double[] x1, double[] x2) {
		double ans;

		// Distance between two three-component points.
		ans = Math.sqrt((x1[0]-x2[0])*(x1[0]-x2[0])+
					    (x1[1]-x2[1])*(x1[1]-x2[1])+
					    (x1[2]-x2[2])*(x1[2]-x2[2])); 
		return(ans);
	}

	/*  vnrm(a): ベクトルの正規化
	 *  a: ベクトル（配列） 
	 *  ベクトルの正規化を行う
	 */
	public double    vnrm(double[] a) {
		int i;
		double d;

		d = Math.sqrt(a[0]*a[0]+a[1]*a[1]+a[2]*a[2]); 
		// A zero vector is left as is; otherwise a is scaled in place, and the length before
		// scaling is returned.
		if (d>0) 
			for (i=0; i<3; i++) {
				a[i] = a[i]/d;
			}
		return(d);
	}
}
