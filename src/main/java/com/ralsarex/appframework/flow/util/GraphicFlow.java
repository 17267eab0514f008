/*
 * Renders a flow definition as a PNG row of boxes, with arrows to each node's successors, and
 * tints each box from that step's record in the requested flow. The constructor loads the nodes
 * once. graphicFlow reads the step records into a map keyed by step id, passes the map to draw and
 * streams the image. Every position comes from a node's index in the list, and draw paints all
 * links before any box, so the boxes cover the link ends.
 */
package com.ralsarex.appframework.flow.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.QuadCurve2D;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.dbframework.BaseEntity;
import com.ralsarex.webframework.tapestry.BaseData;

/**
 * 流程图: 用 Java2D 把流程文件({@link FlowConfig})的节点从左到右画成一行, 箭头连向各节点的后续节点
 * (相邻的直连, 跳过节点的从上方绕行, 回退的从下方绕行)。
 * <p>请求参数 FLOW_ID 非空时, 按该流程在 TF_F_FLOW_STEP 中的步骤(STEP_ID = 节点 id)给节点着色:
 * 已完成(EXEC_STATUS 2)成功为绿、失败(EXEC_RESULT 0)为红, 其余状态为黄, 没有记录为白。
 * <p>页面先以 getChartWidth/getChartHeight 定下图片大小(&lt;img width height&gt;), 图片的地址是调用
 * graphicFlow 的监听方法: graphicFlow 把 PNG 写成该请求的响应, 并置一个空的 AJAX 应答, 页面不再渲染模板。
 */
public class GraphicFlow {

	private static final int BOX_WIDTH = 110;
	private static final int BOX_HEIGHT = 40;
	private static final int GAP = 50;
	private static final int MARGIN = 20;
	/** 节点上方(跳过节点的连线)与下方(回退的连线)留出的高度 */
	private static final int TOP = 50;
	private static final int BOTTOM = 50;

	private static final Color DONE = new Color(160, 220, 160);
	private static final Color FAILED = new Color(240, 150, 150);
	private static final Color RUNNING = new Color(250, 220, 120);
	private static final Color BOUND = new Color(225, 225, 225);

	private static final Common common = Common.getInstance();

	private BaseData pd;
	/**
	 * Step set from FlowConfig in display order; each entry is read for id, tagname, next and
	 * name.
	 */
	private IDataset nodes;

	public GraphicFlow(BaseData pd, String file) throws Exception {
		this.pd = pd;
		this.nodes = new FlowConfig(file).getStepSet();
	}

	public int getChartWidth() {
		// An empty flow still gets the width of one box, so the image is never zero wide; three
		// nodes give 40 + 330 + 100 = 470 pixels.
		int n = Math.max(nodes.size(), 1);
		return MARGIN * 2 + n * BOX_WIDTH + (n - 1) * GAP;
	}

	public int getChartHeight() {
		return TOP + BOX_HEIGHT + BOTTOM;
	}

	/** 把流程图(PNG)写成本次请求的响应 */
	public void graphicFlow() throws Exception {
		HttpServletResponse response = pd.getResponse();
		if (response == null) {
			common.error("流程图只能在页面请求中输出");
		}
		BufferedImage image = draw(queryStatuses());
		// Headers are set before the output stream is taken; no-cache makes each page load fetch
		// fresh step colours.
		response.setContentType("image/png");
		response.setHeader("Cache-Control", "no-cache");
		OutputStream out = response.getOutputStream();
		ImageIO.write(image, "png", out);
		out.flush();
		pd.setAjaxData(new EmptyReply());
	}

	/** STEP_ID -> 该步骤的记录 */
	private Map queryStatuses() throws Exception {
		Map statuses = new HashMap();
		// Without FLOW_ID, or with an empty one, the map stays empty and every box keeps its plain
		// fill.
		String flowId = pd.getParameter("FLOW_ID");
		if (flowId != null && !"".equals(flowId)) {
			IDataset steps = new BaseEntity(pd).queryList(
					"SELECT STEP_ID, EXEC_STATUS, EXEC_RESULT FROM TF_F_FLOW_STEP WHERE FLOW_ID = ?", new Object[] { flowId });
			for (int i = 0; i < steps.size(); i++) {
				IData step = (IData) steps.get(i);
				statuses.put(step.getString("STEP_ID"), step);
			}
		}
		return statuses;
	}

	private BufferedImage draw(Map statuses) {
		// The RGB image has no alpha and starts black, so it is filled white before anything is
		// drawn.
		BufferedImage image = new BufferedImage(getChartWidth(), getChartHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setFont(new Font("Dialog", Font.PLAIN, 12));

		// Maps node id to list position so that next targets become box positions; a repeated id
		// keeps its last position.
		Map index = new HashMap();
		for (int i = 0; i < nodes.size(); i++) {
			index.put(((IData) nodes.get(i)).getString("id"), Integer.valueOf(i));
		}
		g.setStroke(new BasicStroke(1.5f));
		for (int i = 0; i < nodes.size(); i++) {
			IData node = (IData) nodes.get(i);
			String next = node.getString("next");
			// A node with no next attribute gets an implicit link to the following node, except
			// when it is an end node or the last node.
			if (next == null) {
				if (i + 1 < nodes.size() && !"end".equals(node.getString("tagname"))) {
					drawLink(g, i, i + 1);
				}
				continue;
			}
			// next may list several ids, e.g. "b, d"; each id is trimmed, and ids not present in
			// the flow get no link.
			String[] targets = next.split(",");
			for (int t = 0; t < targets.length; t++) {
				Integer j = (Integer) index.get(targets[t].trim());
				if (j != null) {
					drawLink(g, i, j.intValue());
				}
			}
		}
		for (int i = 0; i < nodes.size(); i++) {
			drawNode(g, i, (IData) nodes.get(i), statuses);
		}
		g.dispose();
		return image;
	}

	private static int left(int i) {
		return MARGIN + i * (BOX_WIDTH + GAP);
	}

	private static int center(int i) {
		return left(i) + BOX_WIDTH / 2;
	}

	private static void drawLink(Graphics2D g, int from, int to) {
		g.setColor(Color.DARK_GRAY);
		int middle = TOP + BOX_HEIGHT / 2;
		// Only a link to the immediately following node is a straight line between facing box
		// edges at mid height 70; every other target is drawn as a curve.
		if (to == from + 1) {
			g.drawLine(left(from) + BOX_WIDTH, middle, left(to), middle);
			drawArrow(g, left(to) - 10, middle, left(to), middle);
		} else {
			// 绕行的连线: 二次曲线, 箭头沿控制点到终点的方向
			int y = to > from ? TOP : TOP + BOX_HEIGHT;
			// Forward link from node 0 to node 2: both ends sit at y = 50 on the box tops and the
			// control point is (235, -20), so the curve peaks at (50 - 40 + 50) / 4 = 15, inside
			// the image; backward links mirror this below and peak at 125 of 140.
			int controlX = (center(from) + center(to)) / 2;
			int controlY = to > from ? TOP - 70 : TOP + BOX_HEIGHT + 70;
			g.draw(new QuadCurve2D.Float(center(from), y, controlX, controlY, center(to), y));
			drawArrow(g, controlX, controlY, center(to), y);
		}
	}

	/** 在 (x, y) 画一个由 (fromX, fromY) 方向指来的箭头 */
	private static void drawArrow(Graphics2D g, int fromX, int fromY, int x, int y) {
		// The barbs sit 9 pixels back from the tip, 0.4 radians either side; a rightward arrow at
		// (100, 70) gets corners (92, 74) and (92, 66).
		double angle = Math.atan2(y - fromY, x - fromX);
		Polygon head = new Polygon();
		head.addPoint(x, y);
		head.addPoint((int) Math.round(x - 9 * Math.cos(angle - 0.4)), (int) Math.round(y - 9 * Math.sin(angle - 0.4)));
		head.addPoint((int) Math.round(x - 9 * Math.cos(angle + 0.4)), (int) Math.round(y - 9 * Math.sin(angle + 0.4)));
		g.fillPolygon(head);
	}

	private static void drawNode(Graphics2D g, int i, IData node, Map statuses) {
		String tag = node.getString("tagname");
		boolean bound = "start".equals(tag) || "end".equals(tag);
		IData status = (IData) statuses.get(node.getString("id"));
		Color fill = bound ? BOUND : Color.WHITE;
		// A step record overrides the start/end grey: any EXEC_STATUS other than "2" shows as
		// running, and a finished step is red only when EXEC_RESULT is "0".
		if (status != null) {
			if (!"2".equals(status.getString("EXEC_STATUS"))) {
				fill = RUNNING;
			} else {
				fill = "0".equals(status.getString("EXEC_RESULT")) ? FAILED : DONE;
			}
		}
		int arc = bound ? BOX_HEIGHT : 8;
		g.setColor(fill);
		g.fillRoundRect(left(i), TOP, BOX_WIDTH, BOX_HEIGHT, arc, arc);
		g.setColor(Color.BLACK);
		g.drawRoundRect(left(i), TOP, BOX_WIDTH, BOX_HEIGHT, arc, arc);

		// 名称在字体无法显示时(如没有中文字体)以 id 代替
		String label = node.getString("name");
		if (label == null || g.getFont().canDisplayUpTo(label) != -1) {
			label = node.getString("id", "");
		}
		FontMetrics metrics = g.getFontMetrics();
		// Drops one trailing character at a time until the text fits in 102 pixels, but keeps at
		// least one character even if it still overflows.
		while (label.length() > 1 && metrics.stringWidth(label) > BOX_WIDTH - 8) {
			label = label.substring(0, label.length() - 1);
		}
		// Centres the text on the box horizontally and puts the baseline where the
		// ascent-to-descent span is centred on mid height 70.
		g.drawString(label, center(i) - metrics.stringWidth(label) / 2,
				TOP + (BOX_HEIGHT + metrics.getAscent() - metrics.getDescent()) / 2);
	}

	/** 空的 AJAX 应答: 响应已是图片, 页面不再输出任何文本 */
	private static class EmptyReply extends DataMap {

		private static final long serialVersionUID = 1L;

		public String toString() {
			return "";
		}
	}
}
