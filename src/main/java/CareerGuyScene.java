import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class CareerGuyScene extends GameScreen {
	private Actor hero;
	private Actor partner;

	private AffineTrans transform = new AffineTrans();

	private Camera camera = new Camera();

	private int shakeTime;

	private int frameCount;

	private int savedState;
	private int stateArg;
	private int countdown;

	private boolean inputHeld;
	private long holdTime;

	private int currentEvent = -1;
	private int stage;
	private int lastStage;
	private boolean inAir;
	private long bonusGauge;

	private boolean inSpecial;
	private int specialCount;
	private boolean wasGrounded;
	private int groundCount;
	private boolean inCrouch;
	private int crouchCount;
	private boolean inFall;
	private int fallCount;
	private int hitCount;
	private boolean inProgress;

	private int[] iconIds;

	public CareerGuyScene(Host host) {
		this.camera.bind(transform);
		this.iconIds = new int[20];
		iconIds[0] = 77;
		iconIds[1] = 78;
		iconIds[2] = 79;
		iconIds[3] = 80;
		iconIds[5] = 81;
		iconIds[4] = 82;
		iconIds[6] = 83;
		iconIds[7] = 84;
		iconIds[8] = 85;
		iconIds[9] = 86;
		iconIds[10] = 87;
		iconIds[11] = 89;
		iconIds[12] = 90;
		iconIds[13] = 91;
		iconIds[14] = 92;
		iconIds[15] = 93;
		iconIds[16] = 94;
		iconIds[17] = 95;
		iconIds[19] = 96;
		iconIds[18] = 97;
	}

	public final void onEnter() {
		super.loadStep = 1;

		super.loadStep = 2;
		this.hero = Engine.newHero();

		super.loadStep = 3;
		this.hero.owner = this;
		Record heroRecord = Engine.records.newRecord();
		Engine.getGame().store.add(heroRecord);
		this.hero.reset();
		this.hero.setup(10, heroRecord);
		super.loadStep = 7;
		this.hero.prepare();
		this.hero.resetPose();
		this.hero.setPosition(((Displayable) Engine.getGame()).getWidth() >> 1,
				((Displayable) Engine.getGame()).getHeight() >> 1);
		this.hero.setScale(1500, 32766, 572);

		super.loadStep = 10;
		this.partner = Engine.newPartner();

		this.partner.owner = this;
		Record partnerRecord = Engine.records.get(Engine.records.size() - 1);
		super.loadStep = 12;
		this.partner.reset();
		this.partner.setup(Engine.actors.create("Career Guy"), partnerRecord);
		this.partner.face();
		this.partner.resetPose();
		this.partner.setPosition(((Displayable) Engine.getGame()).getWidth() >> 1,
				((Displayable) Engine.getGame()).getHeight() >> 1);
		this.partner.setScale(1500, 32766, 572);

		super.loadStep = 15;

		super.loadStep = 25;
		Engine.bars.load(Engine.initialPose, 22);
		
		super.loadStep = 30;
		Engine.getGame().showHud();
		super.loadStep = 40;
		Engine.getGame().hideHud();

		super.loadStep = 50;
		this.hero.opponent = this.partner;
		this.hero.locked = false;

		super.loadStep = 55;
		this.partner.opponent = this.hero;
		this.partner.locked = false;

		// positions are 16.16 fixed point
		super.loadStep = 75;
		this.hero.setZ(90 << 16);

		super.loadStep = 76;
		this.hero.setOffset(-(5 << 16), 0);

		super.loadStep = 77;

		super.loadStep = 78;

		super.loadStep = 79;
		this.partner.setZ(-(90 << 16));

		super.loadStep = 80;
		this.partner.setOffset(5 << 16, 0);

		super.loadStep = 81;

		super.loadStep = 82;
		
		super.loadStep = 85;
		
		this.loaded = true;
		
		super.loadStep = 90;

		setState(0);
		this.ready = true;
		super.loadStep = 100;
	}

	public final void onExit() {
		Engine.bars.clear(22);
		this.hero = null;
		this.partner = null;
		this.transform = null;
	}

	public final void shake() {
		this.shakeTime = 500;
		Engine.getGame().shakeView();
	}

	public final void update(long delta) {
		if (!this.ready)
			return;

		this.elapsed += delta;

		if (this.shakeTime > 0) {
			int i = Engine.random.nextInt(65536) - 32768;
			if (this.shakeTime <= 0)
				i = 0;
			this.camera.shake(0, 0, 0, 0, i, 0);
			this.shakeTime = (int) (shakeTime - delta);
		} else {
			this.camera.reset();
			this.shakeTime = 0;
		}

		if (Engine.getGame().isTimeUp()) {
			Engine.getGame().resetTimer();
			setState(this.savedState);
		}

		switch (super.state) {
		case 4:
			if (this.inputHeld) {
				this.holdTime += delta;
				if ((this.holdTime > 600L) && (!hero.isIdle())
						&& (hero.comboCount > 0)) {
					if ((hero.state == 1) || (hero.state == 3)) {
						hero.playMove(40);
					} else if ((hero.state == 0) || (hero.state == 2)) {
						hero.playMove(42);
					}
				}
				if (hero.isReady()) {
					this.inputHeld = false;
					if (hero.state == 43) {
						hero.command((byte) 7, hero.getComboIndex(), false);
					} else {
						hero.command((byte) 9, hero.getComboIndex(), false);
					}
				}
			}

			if (this.hero != null) {
				this.hero.tick();
				this.hero.update(delta);
			}

			if (this.partner != null) {
				this.partner.tick();
				if (this.inProgress) {
					this.partner.perform(this.stage, delta);
				} else {
					this.partner.think(delta);
				}
				this.partner.update(delta);
			}

			if (this.inProgress) {
				if (this.stage == 6) {
					this.bonusGauge += delta;
				}
				// each counter counts entries into a hero state, not frames spent in it
				if (this.inAir) {
					if (((hero.state != 2) && (hero.state != 3))) {
						this.inAir = false;
					}
				} else if ((hero.state == 2) || (hero.state == 3)) {
					this.inAir = true;
					this.hitCount += 1;
				}

				if (this.inSpecial) {
					if (hero.state != 60) {
						this.inSpecial = false;
					}
				} else if (hero.state == 60) {
					this.inSpecial = true;
					this.specialCount += 1;
				}

				if (this.wasGrounded) {
					if (!hero.isAirborne()) {
						this.wasGrounded = false;
					}
				} else if (hero.isAirborne()) {
					this.wasGrounded = true;
					this.groundCount += 1;
				}

				if (this.inCrouch) {
					if (hero.state != 29) {
						this.inCrouch = false;
					}
				} else if (hero.state == 29) {
					this.inCrouch = true;
					this.crouchCount += 1;
				}

				if (this.inFall) {
					if (hero.state != 62) {
						this.inFall = false;
					}
				} else if (hero.state == 62) {
					this.inFall = true;
					this.fallCount += 1;
				}

				if (shouldAdvance()) {
					nextStage();
				}
			} else if (this.bonusGauge > 0L) {
				if (this.bonusGauge > 800L) {
					this.bonusGauge = 800L;
				}
				this.bonusGauge -= delta;
			}

			Engine.drawScene(false, this.hero, this.partner, this.camera);
			this.camera.update(delta);
			break;
		}
	}

	public final void render(Graphics g) {
		if (!this.ready)
			return;

		if (super.state == 0) {
			Engine.bars.drawBar(g, 0, 0, 0, 0);
			Engine.getGame().drawIcon(g, 11, Engine.getGame().hudOffset, ((Displayable) Engine.getGame())
					.getWidth() >> 1, 5, 17);
			Engine.labels.drawLabel(g, 13, Engine.getGame().hudFont, 126, 7,
					((Displayable) Engine.getGame()).getWidth() >> 1, 19, 17);
		} else {
			Graphics3D g3d = Engine.graphics3d;

			g.setColor(3289397);
			g.fillRect(0, 0, ((Displayable) Engine.getGame()).getWidth(), ((Displayable) Engine.getGame()).getHeight());
			g3d.bind(g);

			Engine.applyCamera(this.transform);
			g3d.flush();
			this.hero.draw(g3d, this.transform);
			this.partner.draw(g3d, this.transform);
			g3d.flush();
			g3d.release(g);

			drawHud(g);
		}
		Engine.getGame().paintOverlay(g);
		++this.frameCount;
	}

	public final void handleKey(int keys, int event) {
		if (Engine.getGame().paused)
			return;
		if ((!this.ready) || (super.locked))
			return;

		boolean pendingCancel = false;

		if (event == 64) {
			pendingCancel = true;
			Engine.getGame().refreshScreen();
		} else if (super.state == 0) {
			if (((keys & 0x1000) > 0) || ((keys & 0x20) > 0)
					|| (event == 2)) {
				setState(4);
				this.currentEvent = 5;
				startStage(0, 19);
			} else {
				if (event == 8)
					Engine.getGame().playCancel();
			}
		} else if ((super.state == 4) && (hero != null)) {
			if ((!hero.isAirborne())
					&& (hero.state != 53) && (hero.state != 59)
					&& (hero.state != 60)) {
				if (this.inputHeld) {
					if ((keys & 0x1020) == 0) {
						this.inputHeld = false;
						if (hero.isIdle()) {
							if (hero.canSpecial()) {
								if (hero.state == 43) {
									hero.command((byte) 7,
											hero.getComboIndex(), true);
								} else {
									hero.command((byte) 9,
											hero.getComboIndex(), true);
								}
							} else if (hero.state == 42) {
								hero.command((byte) 6, hero.getComboIndex(),
										true);
							} else {
								hero.command((byte) 8, hero.getComboIndex(),
										true);
							}
						}
					}
				} else if ((hero.state == 1) || (hero.state == 3)
						|| (hero.state == 0) || (hero.state == 2)) {
					if ((keys & 0x1020) != 0) {
						if ((hero.state == 1) || (hero.state == 3)) {
							hero.command((byte) 1, hero.getComboIndex(), true);
						} else if ((hero.state == 0) || (hero.state == 2)) {
							hero.command((byte) 0, hero.getComboIndex(), true);
						}
						this.inputHeld = true;
						this.holdTime = 0L;
					}

					if ((keys & 2) != 0) {
						hero.command((byte) 7, hero.getComboIndex(), true);
						Engine.getGame().pressButton(2);
					}
					if ((keys & 0x80) != 0) {
						hero.command((byte) 9, hero.getComboIndex(), true);
						Engine.getGame().pressButton(128);
					}
					if ((keys & 8) != 0) {
						hero.command((byte) 6, hero.getComboIndex(), true);
						Engine.getGame().pressButton(8);
					}
					if ((keys & 0x200) != 0) {
						hero.command((byte) 8, hero.getComboIndex(), true);
						Engine.getGame().pressButton(512);
					}
					if ((keys & 0x800) != 0) {
						hero.playMove(62);
						Engine.getGame().pressButton(2048);
					}
					if ((keys & 0x400) != 0) {
						if (partner.isGuarding())
							hero.command((byte) 13, hero.getComboIndex(), true);
						else
							hero.command((byte) 12, hero.getComboIndex(), true);
						Engine.getGame().pressButton(1024);
					}
					if ((keys & 1) != 0) {
						hero.punch();
						Engine.getGame().pressButton(1);
					}

					if ((keys & 0x8010) != 0) {
						hero.block();
					}
					if ((keys & 0x10040) != 0) {
						hero.stopBlock();
					}
				}
				if ((keys & 0x2004) != 0) {
					if (hero.isGuarding()) {
						if ((hero.state == 0) || (hero.state == 2)) {
							hero.playMove(59);
						}
					} else {
						hero.stopKick();
					}
					Engine.getGame().pressButton(8196);
				} else if ((keys & 0x4100) > 0) {
					if (hero.isKicking()) {
						if ((hero.state == 1) || (hero.state == 3)) {
							hero.playMove(59);
						}
					} else {
						hero.kick();
					}
					Engine.getGame().pressButton(16640);
				}

				if ((hero != null) && ((keys & 0x10040) == 0))
					hero.guardHeld = false;
				if ((hero != null) && ((keys & 0x8010) == 0))
					hero.attackHeld = false;
			}
		}

		if (pendingCancel)
			Engine.getGame().playCancel();
	}

	public final void setState(int newState) {
		if (super.state == 4) {
			this.inputHeld = false;
			this.holdTime = 0L;
		}

		switch (newState) {
		case 0:
			Engine.getGame().showMessage(2, 64);
			Engine.labels.show(13, Engine.getGame().hudFont, 126);
			break;
		case 20:
			super.state = newState;
			this.elapsed = 0L;
			this.countdown = 7;
			this.stateArg = 0;
			setState(23);
			return;
		case 23:
			if (this.countdown != -1) {
				Engine.getGame().showTimer(this.stateArg, this.countdown);
				return;
			}
			Engine.getGame().showTimer(this.stateArg, -1);
			return;
		case 4:
			this.inputHeld = false;
			this.holdTime = 0L;

			Engine.getGame().showMessage(-1, 64);

			this.hero.stop();
			this.partner.stop();
			this.hero.tick();
			this.partner.tick();
			
			this.hero.clear();
			this.partner.clear();

			if (!this.inProgress) {
				Engine.labels.show(98, Engine.getGame().hudFont, ((Displayable) Engine.getGame())
						.getWidth());
			}

			this.inputHeld = false;
			this.holdTime = 0L;
		}
		super.state = newState;
		this.elapsed = 0L;

		Engine.getGame().prepareStage();
		Engine.getGame().refreshScreen();
	}

	private void drawHud(Graphics g) {
		int topBarHeight = Engine.bars.barHeight(22, 0);
		int bottomBarHeight = Engine.bars.barHeight(36, 0);

		int screenWidth = ((Displayable) Engine.getGame()).getWidth();
		int screenHeight = ((Displayable) Engine.getGame()).getHeight();

		g.setColor(0);
		g.fillRect(0, 0, screenWidth, topBarHeight + 5);
		g.fillRect(0, screenHeight - bottomBarHeight, screenWidth,
				bottomBarHeight + 5);

		if (Engine.getGame().paused)
			return;

		if ((this.inProgress) && (this.currentEvent >= 0)
				&& (this.currentEvent == 5)) {
			if (this.stage == 6) {
				int clampedGauge = MathUtil.clamp(0, 800, (int) this.bonusGauge);
				int barWidth = MathUtil.scale(clampedGauge, 49);

				Engine.bars.drawBar(g, 22, 0, 49 - barWidth, 0);
				g.setColor(0);
				g.fillRect(0, 0, screenWidth - barWidth, topBarHeight);

				drawBox(g, 0, 0, screenWidth - barWidth, topBarHeight);

				Engine.getGame().drawIcon(g, 12, Engine.getGame().hudFont,
						screenWidth - barWidth + 49 - 1, 6, 24);
				Engine.getGame().hudFont.drawString(g, "" + this.hitCount,
						screenWidth - barWidth + 49 - 1, 14, 24);
			} else {
				drawBox(g, 0, 0, screenWidth, topBarHeight + 5);
			}

			int iconX = screenWidth - 4;
			if (this.stage == 6)
				iconX = screenWidth - 2 - 66;
			Engine.labels.drawLabel(g, this.iconIds[this.stage],
					Engine.getGame().hudFont, iconX, Engine.getGame().hudFont.baseline + 2,
					2, 2, 20);
		} else if (this.bonusGauge > 0L) {
			int clampedGauge = MathUtil.clamp(0, 800, (int) this.bonusGauge);
			int barWidth = MathUtil.scale(clampedGauge, 49);

			Engine.bars.drawBar(g, 22, 0, 49 - barWidth, 0);
			Engine.getGame().drawFrame(g, '\u0002', 0, 0, screenWidth - barWidth, topBarHeight,
					-1);
		} else {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, topBarHeight + 9);
			g.fillRect(0, screenHeight - bottomBarHeight, screenWidth,
					bottomBarHeight + 9);

			drawBox(g, 0, 0, screenWidth, topBarHeight + 9);

			Engine.labels.drawLabel(g, 99, Engine.getGame().hudFont, screenWidth - 4, Engine.getGame().hudFont.baseline + 2,
					2, 2, 20);
		}
	}

	private boolean shouldAdvance() {
		switch (this.stage) {
		case 0:
			if ((hero.count(0, 0) > 0) && (!hero.isBlocked()))
				return true;
			return false;
		case 1:
			if (hero.stamina > 3)
				return true;
			return false;
		case 2:
			if ((hero.count(3, 0) > 0) && (!hero.isBlocked()))
				return true;
			return false;
		case 3:
			if (hero.stamina > 3)
				return true;
			return false;
		case 4:
		case 5:
			if ((this.hitCount > 0) && (!this.inAir))
				return true;
			return false;
		case 6:
			if ((this.hitCount >= 10) && (!this.inAir))
				return true;
			return false;
		case 7:
			if ((hero.count(1, 0) > 0) && (!hero.isBlocked()))
				return true;
			return false;
		case 8:
			if ((hero.count(2, 0) > 0) && (!hero.isBlocked()))
				return true;
			return false;
		case 9:
			if ((hero.count(4, 0) > 0) && (!hero.isBlocked()))
				return true;
			return false;
		case 10:
			if ((hero.count(5, 0) > 0) && (!hero.isBlocked()))
				return true;
			return false;
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			if ((this.specialCount > 0) && (!this.inSpecial))
				return true;
			return false;
		case 17:
			if ((this.groundCount > 0) && (!this.wasGrounded))
				return true;
			return false;
		case 18:
			if (this.fallCount > 0)
				return true;
			return false;
		case 19:
			if ((this.crouchCount > 0) && (!this.inCrouch))
				return true;
			return false;
		}
		return true;
	}

	private void startStage(int stage, int lastStage) {
		this.inProgress = true;
		this.stage = stage;
		this.lastStage = lastStage;
		this.inAir = false;

		this.hitCount = 0;
		this.inSpecial = false;
		this.specialCount = 0;
		this.wasGrounded = false;
		this.groundCount = 0;
		this.inCrouch = false;
		this.crouchCount = 0;
		this.inFall = false;
		this.fallCount = 0;
		this.bonusGauge = 0L;

		hero.clear();
		this.partner.clear();

		if (this.stage == 6)
			Engine.labels.show(this.iconIds[this.stage], Engine.getGame().hudFont, ((Displayable) Engine.getGame()).getWidth() - 2 - 66);
		else
			Engine.labels.show(this.iconIds[this.stage], Engine.getGame().hudFont, ((Displayable) Engine.getGame()).getWidth() - 4);
	}

	private void nextStage() {
		this.stage += 1;
		if (this.stage > this.lastStage) {
			Engine.labels.show(99, Engine.getGame().hudFont, ((Displayable) Engine.getGame()).getWidth() - 4);
			this.currentEvent = -1;
			this.inProgress = false;
			return;
		}
		this.inAir = false;

		this.hitCount = 0;
		this.inSpecial = false;
		this.specialCount = 0;
		this.wasGrounded = false;
		this.groundCount = 0;
		this.inCrouch = false;
		this.crouchCount = 0;
		this.inFall = false;
		this.fallCount = 0;

		hero.finish();

		hero.clear();
		this.partner.clear();
		this.bonusGauge = 0L;
		if (this.stage == 6)
			Engine.labels.show(this.iconIds[this.stage], Engine.getGame().hudFont, ((Displayable) Engine.getGame()).getWidth() - 2 - 66);
		else
			Engine.labels.show(this.iconIds[this.stage], Engine.getGame().hudFont, ((Displayable) Engine.getGame()).getWidth() - 4);
	}

	private void drawBox(Graphics g, int x, int y, int w, int h) {
		g.setColor(15765006);
		g.drawRect(x, y, w - 1, h - 1);
	}
}
