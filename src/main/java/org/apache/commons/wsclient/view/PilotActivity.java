/*
 * A base activity for map route planning and navigation. A subclass calls `setMustView` to bind
 * the layout, step buttons and map, and sets `targetPoint`. `startPlan` checks both points and
 * offers drive, transit or walk. The chosen method calls `MapUtil.planPath` with the callback name
 * `planPathBack`, which reveals the step buttons. Navigation is allowed only once `planType` is
 * non-zero, and the back key asks to stop an active navigation.
 */
package org.apache.commons.wsclient.view;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.apache.commons.wsclient.util.MapUtil;
import org.apache.commons.wsclient.util.PointUtil;

/**
 * 地图导航的父类
 */
public abstract class PilotActivity extends MapActivity {
	/**
	 * Two coordinates each; a zero default means not set, and both values must be positive for
	 * planning.
	 */
	protected double[] targetPoint = new double[2];
	protected double[] beginPoint = new double[2];
	
	protected LinearLayout mainLayout = null;

	/**
	 * 0 means nothing planned; 1, 2 and 3 are drive, transit and walk, passed to `planPath`.
	 */
	protected int planType = 0;
	protected String myProvince = null;
	protected String myCity = null;
	
	protected Button btnBackNode = null;
	protected Button btnNextNode = null;

	/**
	 * 初始化activity必须的组件对象
	 * 
	 * @param gressLayoutId
	 * @param mainLayoutId
	 * @param btnBackNodeId
	 * @param btnNextNodeId
	 * @param mapId
	 */
	public void setMustView(final int gressLayoutId, final int mainLayoutId,
			final int btnBackNodeId, final int btnNextNodeId, final int mapId) {
		// The ids must exist in the current content view; otherwise `findViewById` returns null
		// and `setOnClickListener` throws.
		mainLayout = (LinearLayout) findViewById(mainLayoutId);
		btnBackNode = (Button) findViewById(btnBackNodeId);
		btnNextNode = (Button) findViewById(btnNextNodeId);
		btnBackNode.setOnClickListener(getBackNodeClick());
		btnNextNode.setOnClickListener(getNextNodeClick());
		setMapView(mapId, gressLayoutId);
	}

	private View.OnClickListener getBackNodeClick() {
		return new View.OnClickListener() {
			public void onClick(final View view) {
				// Steps through the nodes of the planned route.
				MapUtil.get().planNode("back");
			}
		};
	}

	private View.OnClickListener getNextNodeClick() {
		return new View.OnClickListener() {
			public void onClick(final View view) {
				MapUtil.get().planNode("next");
			}
		};
	}

	/**
	 * 点击事件：获得用户位置坐标，开始规划
	 */
	public View.OnClickListener getMyPlanClick() {
		return new View.OnClickListener() {
			public void onClick(View view) {
				// The latest point from PointUtil becomes the start.
				startPlan(PointUtil.get().getPoint());
			}
		};
	}

	/**
	 * 开始规划路径
	 * @param beginPoint
	 */
	public void startPlan(double[] beginPoint){
		// Stored before the check, so a rejected point still replaces `beginPoint`. All four
		// values must be strictly positive; a begin point of {0, 0} prompts instead.
		this.beginPoint = beginPoint;
		if (beginPoint[0] > 0 && beginPoint[1] > 0 && targetPoint[0] > 0
				&& targetPoint[1] > 0) {
			planDialog();
		} else {
			prompt("地址不全，路径规划失败");
		}
	}

	/**
	 * 开始导航
	 */
	public View.OnClickListener getPilotClick() {
		return new View.OnClickListener() {
			public void onClick(View view) {
				// `planType` stays 0 until a plan method runs, so navigation is refused before any
				// route is planned.
				if (planType == 0) {
					prompt("请先规划路径再导航");
				} else {
					mainLayout.setVisibility(View.GONE);
					// Passes the names of `pilotStart` and `pilotEnd`; `pilotEnd` restores the
					// layout hidden here.
					MapUtil.get().doPilot("pilotStart", "pilotEnd");
				}
			}
		};
	}

	public void pilotStart() {
		MapUtil.get().pilotPoint();
	}

	public void pilotEnd() {
		mainLayout.setVisibility(View.VISIBLE);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Decides whether the key goes to the superclass. While navigating, back is not passed on;
		// the dialog's confirm button stops navigation and cancel does nothing.
		boolean isFather = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean isPilot = MapUtil.get().getIsPilot();
			if (isPilot) {
				isFather = false;
				confirm("手机正在导航，是否停止导航？", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						stopPilot();
					}
				}, null);
			} else {
				isFather = true;
			}
		}
		if (isFather) {
			isFather = super.onKeyDown(keyCode, event);
		}
		return isFather;
	}

	public void stopPilot() {
		MapUtil.get().stopPilot();
	}

	public void pilotAddrInfo() {
	};

	/**
	 * 路径规划方式选择弹出框
	 */
	public void planDialog() {
		// The labels pair by position with the method names on this activity.
		viewUtil.moreButton(null, "请选择一种路径规划方式", null, new String[] { "驾车",
				"公交", "步行" }, new String[] { "planDrive", "planTransit",
				"planWalk" }, this, true);
	}

	/**
	 * 驾车线路
	 */
	public void planDrive() {
		planType = 1;
		MapUtil.get().planPath(beginPoint, targetPoint, "", planType,
				"planPathBack", gressLayout);
	}

	/**
	 * 公交线路
	 */
	public void planTransit() {
		// With a blank city, transit does nothing: `planType` is unchanged and no prompt appears.
		if (!toolUtil.isBlank(myCity)) {
			planType = 2;
			MapUtil.get().planPath(beginPoint, targetPoint, myCity, planType,
					"planPathBack", gressLayout);
			
		}
	}

	/**
	 * 步行线路
	 */
	public void planWalk() {
		planType = 3;
		MapUtil.get().planPath(beginPoint, targetPoint, "", planType,
				"planPathBack", gressLayout);
	}

	/**
	 * 线路规划完成后触发
	 */
	public void planPathBack() {
		// The step buttons appear only after a route has been planned.
		btnBackNode.setVisibility(View.VISIBLE);
		btnNextNode.setVisibility(View.VISIBLE);
	}
}
