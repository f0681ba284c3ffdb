import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {
    int scrollX, scrollY, cameraX, cameraY;
    byte[][] tileMap;
    byte[][] collisionLayer;
    public int speed = 2;
    public int level = 1;
    public boolean active = true;
    public boolean blinking = true;
    public int score = 0;
    public int stage = 0;
    String[] dialogLines;
    int frameCounter2, cameraX2, cameraX3, cameraY2, cursorX2, cursorIndex, cameraOffset;
    int lastTick;
    boolean paused;
    public int coinCount = 0;
    ObjectList actorList = new ObjectList(1);
    static final String[] passNames;
    static byte screenState;
    static ResourceLoader dictionaryFallback;
    static CharacterSprite[] actors;
    public static int activeActor;
    static ObjectList activeObjects;
    int mapCols, mapRows;
    int frameCounter;
    GridMenu confirmMenu, dialogB, menuFinal;
    private static int lastCount;
    private static ObjectList backupList;
    public static int gameState;
    static String serverUrl;
    static final String[] inputLabels;
    static final String[] dialogTexts;
    static byte hintIndex;
    int menuDepth = 0;
    static NetClient commandHandler;
    Command backCommand = new Command("返回", 2, 0);
    Command sendCommand = new Command("发送", 4, 0);
    Command nextPageCommand = new Command("下一页", 4, 0);
    Command prevPageCommand = new Command("上一页", 4, 0);
    TextField nameField, messageField;
    GridMenu activeMenu;
    Command healConfirmCommand = new Command("确定", 4, 0);
    Command acceptCommand = new Command("确定", 4, 0);
    Command strategyConfirmCommand = new Command("确定", 4, 0);
    Command confirmCommand = new Command("确定", 4, 0);
    Command applyCommand = new Command("确定", 4, 0);
    Command buyConfirmCommand = new Command("确定", 4, 0);
    Command exitCommand = new Command("退出", 7, 0);
    Command returnCommand = new Command("返回", 2, 0);
    Command closeCommand = new Command("关闭", 7, 0);
    byte[] flagBytes = new byte[24];

    public final boolean isPathClear(int x, int y, int extra) {
        int px = x;
        int py;
        if ((py = y + 16) < 0 || py > (this.mapRows << 4) || x < 0 || px > (this.mapCols << 4)) {
            return false;
        }
        for (int idx = 0; idx < activeObjects.size; idx++) {
            CharacterSprite actor = (CharacterSprite) activeObjects.elementAt(idx);
            if (!isOnScreen((CharacterSprite) activeObjects.elementAt(idx)))
                continue;
            if (actor.typeIndex == 3) {
                if ((px >= actor.drawX + 16) || (py >= actor.drawY + 16) || (px + 16 <= actor.drawX)
                        || (py + 16 <= actor.drawY)) {
                    continue;
                }
                actor.mirrorFacing(actor.direction);
                cycleDoorState(findActorAt(actor.kind, 0).lastState);
                return false;
            }
            if (actor.typeIndex == 9 && actor.direction == 1) {
                if ((px >= actor.drawX + 16) || (py >= actor.drawY + 16) || (px + 16 <= actor.drawX)
                        || (py + 16 <= actor.drawY)) {
                    continue;
                }
                actor.mirrorFacing(actor.direction);
                cycleDoorState(findActorAt(actor.kind, 0).lastState);
                return false;
            }
        }
        return true;
    }

    public final void updateActors() {
        for (int idx = activeObjects.size - 1; idx >= 0; idx--) {
            CharacterSprite actor;
            switch ((actor = (CharacterSprite) activeObjects.elementAt(idx)).typeIndex) {
                case 18:
                case 19:
                    actor.animCounter++;
                    if (actor.animCounter % 30 == 0) {
                        actor.mirrorFacing(actor.direction);
                    }
                    break;
                case 14:
                case 8:
                    if (frameCounter % 25 == 0) {
                        actor.mirrorFacing(actor.direction);
                    }
                    break;
                case 9:
                    if (actor.direction == 3) {
                        actor.cooldown++;
                        if (actor.cooldown > 150) {
                            actor.cooldown = 0;
                            actor.mirrorFacing(actor.direction);
                            cycleDoorState(findActorAt(actor.kind, 0).lastState);
                        }
                    }
                    break;
                case 15:
                    if (actor.cooldown > 0) {
                        stepActor(actor, actor.direction);
                        actor.cooldown--;
                        if (actor.cooldown == 0) {
                            if (actor.direction == 3) {
                                if (moveActor(actor)) {
                                    actor.cooldown = 4;
                                } else {
                                    actor.direction = 2;
                                }
                            }
                            if (actor.direction == 2) {
                                if (moveActor(actor)) {
                                    actor.cooldown = 4;
                                } else {
                                    actor.direction = 1;
                                }
                            }
                            if (actor.direction == 1) {
                                if (moveActor(actor)) {
                                    actor.cooldown = 4;
                                } else {
                                    actor.direction = 4;
                                }
                            }
                            if (actor.direction == 4) {
                                if (moveActor(actor)) {
                                    actor.cooldown = 4;
                                } else {
                                    actor.direction = 3;
                                }
                            }
                        }
                    } else {
                        if (actor.direction == 3) {
                            if (moveActor(actor)) {
                                actor.cooldown = 4;
                            } else {
                                actor.direction = 2;
                            }
                        }
                        if (actor.direction == 2) {
                            if (moveActor(actor)) {
                                actor.cooldown = 4;
                            } else {
                                actor.direction = 1;
                            }
                        }
                        if (actor.direction == 1) {
                            if (moveActor(actor)) {
                                actor.cooldown = 4;
                            } else {
                                actor.direction = 4;
                            }
                        }
                        if (actor.direction == 4) {
                            if (moveActor(actor)) {
                                actor.cooldown = 4;
                            } else {
                                actor.direction = 3;
                            }
                        }
                    }
                    break;
                case 16:
                    if (actor.cooldown > 0) {
                        stepActor(actor, actor.direction);
                        actor.cooldown--;
                        if (actor.cooldown == 0) {
                            if (actor.direction == 3) {
                                if (moveActor(actor)) {
                                    actor.cooldown = 4;
                                } else {
                                    actor.direction = 1;
                                }
                            }
                            if (actor.direction == 1) {
                                if (moveActor(actor)) {
                                    actor.cooldown = 4;
                                } else {
                                    actor.direction = 3;
                                }
                            }
                        }
                    } else if (moveActor(actor)) {
                        actor.cooldown = 4;
                    } else {
                        actor.mirrorFacing(actor.direction);
                    }
                    break;
                case 17:
                    if (actor.cooldown > 0) {
                        stepActor(actor, actor.direction);
                        actor.cooldown--;
                        if (actor.cooldown == 0) {
                            if (actor.direction == 2) {
                                if (moveActor(actor)) {
                                    actor.cooldown = 4;
                                } else {
                                    actor.direction = 4;
                                }
                            }
                            if (actor.direction == 4) {
                                if (moveActor(actor)) {
                                    actor.cooldown = 4;
                                } else {
                                    actor.mirrorFacing(actor.direction);
                                }
                            }
                        }
                    } else if (moveActor(actor)) {
                        actor.cooldown = 4;
                    } else {
                        actor.mirrorFacing(actor.direction);
                    }
                    break;
                case 22:
                    if (actor.cooldown > 0) {
                        stepActor(actor, actor.direction);
                        actor.cooldown--;
                        if (actor.cooldown == 0) {
                            steerTowardHero(actor);
                            if (moveActor(actor)) {
                                actor.cooldown = 4;
                            }
                        }
                    } else {
                        steerTowardHero(actor);
                        if (moveActor(actor)) {
                            actor.cooldown = 4;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // Turns the actor toward the active hero, trying other directions when the first one is blocked
    public final void steerTowardHero(CharacterSprite target) {
        if (target.drawX > actors[activeActor].drawX) {
            target.setDirection(2);
            if (!moveActor(target)) {
                if (target.drawY < actors[activeActor].drawY) {
                    target.setDirection(1);
                    return;
                }
                if (target.drawY > actors[activeActor].drawY) {
                    target.setDirection(3);
                    return;
                }
            }
        } else if (target.drawX < actors[activeActor].drawX) {
            target.setDirection(4);
            if (!moveActor(target)) {
                if (target.drawY < actors[activeActor].drawY) {
                    target.setDirection(1);
                    return;
                }
                if (target.drawY > actors[activeActor].drawY) {
                    target.setDirection(3);
                    return;
                }
            }
        } else if (target.drawX == actors[activeActor].drawX) {
            if (target.drawY < actors[activeActor].drawY) {
                target.setDirection(1);
                if (!moveActor(target)) {
                    target.setDirection(2);
                    if (!moveActor(target)) {
                        target.setDirection(4);
                        return;
                    }
                }
            } else if (target.drawY > actors[activeActor].drawY) {
                target.setDirection(3);
                if (!moveActor(target)) {
                    target.setDirection(2);
                    if (!moveActor(target)) {
                        target.setDirection(4);
                        return;
                    }
                }
            }
        } else if (target.drawY == actors[activeActor].drawY) {
            if (target.drawX < actors[activeActor].drawX) {
                target.setDirection(4);
                if (!moveActor(target)) {
                    target.setDirection(1);
                    if (!moveActor(target)) {
                        target.setDirection(3);
                        return;
                    }
                }
            } else if (target.drawX > actors[activeActor].drawX) {
                target.setDirection(2);
                if (!moveActor(target)) {
                    target.setDirection(3);
                    if (!moveActor(target)) {
                        target.setDirection(1);
                    }
                }
            }
        }
    }

    public final void showPassEnd() {
        System.out.println(new StringBuffer().append("passEnd").append(score).toString());
        String[] labels = new String[passNames.length];
        for (int i = 0; i < passNames.length; i++) {
            if (i <= score) {
                labels[i] = passNames[i];
            } else {
                labels[i] = "空";
            }
        }
        menuFinal = new GridMenu(null, labels, 0, 0, 5, 2, 66);
        menuFinal.centerY();
        menuFinal.centerX();
    }

    public final void openStoryDialog() {
        String[] labels = new String[dialogTexts.length];
        for (int i = 0; i < dialogTexts.length; i++) {
            labels[i] = dialogTexts[i];
        }
        Object placeholder = null;
        this.activeMenu = new GridMenu(null, labels, 36, 54, 4, 1, 88);
        screenState = 17;
    }

    public final void showInputForm() {
        Form form = new Form(dialogTexts[2]);
        nameField = new TextField(inputLabels[0], "", 10, 4);
        messageField = new TextField(inputLabels[1], "", 128, TextField.ANY);
        form.append(nameField);
        form.append(messageField);
        form.addCommand(backCommand);
        form.addCommand(sendCommand);
        form.setCommandListener(this);
        GameMidlet.display.setCurrent(form);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == healConfirmCommand) {
            if (sendSms("00000000", "ORDER_CODE_20")) {
                this.level = this.level + 1;
                if (this.level > 9) {
                    this.level = 9;
                }
                flagBytes[0] = (byte) this.level;
                saveFlags();
            }
            GameMidlet.display.setCurrent(GameMidlet.canvas);
            return;
        } else if (command == acceptCommand) {
            if (sendSms("00000000", "ORDER_CODE_50")) {
                this.speed = 1;
                flagBytes[1] = (byte) this.speed;
                saveFlags();

                screenState = 11;
                GameMidlet.display.setCurrent(GameMidlet.canvas);
                return;
            } else {
                gameState = 5;
                lastCount = backupList.size;
                dialogB = null;
                confirmMenu = null;
                loadScriptFile(dictionaryFallback, new StringBuffer().append("/").append(this.stage).append(".s").toString());
                GameMidlet.display.setCurrent(GameMidlet.canvas);
                return;
            }
        } else if (command == confirmCommand) {
            gameState = 5;
            lastCount = backupList.size;
            dialogB = null;
            confirmMenu = null;
            if (sendSms("00000000", "ORDER_CODE_30")) {
                int i = 0;
                while (i < 2) {
                    actors[i].health = 5;
                    actors[i].jumpOffset = 40;
                    i++;
                }
                screenState = 11;
            } else
                loadScriptFile(dictionaryFallback, new StringBuffer().append("/").append(this.stage).append(".s").toString());
            GameMidlet.display.setCurrent(GameMidlet.canvas);
            return;
        } else if (command == strategyConfirmCommand) {
            if (sendSms("00000000", "ORDER_CODE_40")) {
                flagBytes[this.stage + 2] = 1;
                saveFlags();
                showStrategy();
                return;
            } else {
                gameState = 5;
                lastCount = backupList.size;
                dialogB = null;
                confirmMenu = null;
                loadScriptFile(dictionaryFallback, new StringBuffer().append("/").append(this.stage).append(".s").toString());
                GameMidlet.display.setCurrent(GameMidlet.canvas);
                return;
            }
        } else if (command == buyConfirmCommand) {
            if (sendSms("00000000", "ORDER_CODE_10")) {
                if (this.flagBytes[19] == 0) {
                    this.flagBytes[19] = 1;
                } else if (this.flagBytes[20] == 0) {
                    this.flagBytes[20] = 1;
                } else if (this.flagBytes[21] == 0) {
                    this.flagBytes[21] = 1;
                } else if (this.flagBytes[22] == 0) {
                    this.flagBytes[22] = 1;
                } else if (this.flagBytes[23] == 0) {
                    this.flagBytes[23] = 1;
                }
                saveFlags();
                GameMidlet.display.setCurrent(GameMidlet.canvas);
                return;
            } else {
                releaseResources(0);
                GameMidlet.display.setCurrent(GameMidlet.canvas);
                return;
            }
        } else if (command == applyCommand) {
            screenState = 11;
            GameMidlet.display.setCurrent(GameMidlet.canvas);
            return;
        } else if (command == exitCommand) {
            loadScriptFile(dictionaryFallback, new StringBuffer().append("/").append(this.stage).append(".s").toString());
            GameMidlet.display.setCurrent(GameMidlet.canvas);
            return;
        } else if (command == returnCommand) {
            screenState = 11;
            GameMidlet.display.setCurrent(GameMidlet.canvas);
            return;
        } else if (command == closeCommand) {
            releaseResources(0);
            GameMidlet.display.setCurrent(GameMidlet.canvas);
            return;
        } else if (command == backCommand) {
            GameMidlet.display.setCurrent(GameMidlet.canvas);
            screenState = 11;
            return;
        } else if (command == sendCommand) {
            if (nameField.getString() != null && messageField.getString() != null
                    && nameField.getString().trim().length() > 0 && messageField.getString().trim().length() > 0) {
                sendMessage(nameField.getString(), messageField.getString());
                GameMidlet.display.setCurrent(GameMidlet.canvas);
                return;
            } else {
                GameMidlet.showAlert("注意", "请将内容填写完整！", null, AlertType.WARNING);
                return;
            }
        } else if (command == nextPageCommand) {
            this.menuDepth = this.menuDepth + 1;
            hintIndex = 3;
            commandHandler.request(new StringBuffer().append(serverUrl).append("c=getMSG").append("&j=").append("24").append("&type=0")
                    .append("&rc=5").append("&page=").append(this.menuDepth + 1).toString().trim());
            screenState = 11;
            return;
        } else if (command == prevPageCommand) {
            this.menuDepth = this.menuDepth - 1;
            hintIndex = 3;
            commandHandler.request(new StringBuffer().append(serverUrl).append("c=getMSG").append("&j=").append("24").append("&type=0")
                    .append("&rc=5").append("&page=").append(this.menuDepth + 1).toString().trim());
            screenState = 11;
            return;
        } else {
            return;
        }
    }

    public final void sendMessage(String name, String message) {
        hintIndex = 2;
        String user = name.trim();
        String body = message.trim().replace('|', '\n');
        commandHandler.request(new StringBuffer().append(serverUrl).append("c=sendMSG").append("&j=").append("24").append("&uname=")
                .append(encodeParam(user)).append("&msg=").append(encodeParam(body)).toString().trim());
    }

    private static String encodeParam(String value) {
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x80 && !((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-_.*".indexOf(c) >= 0)) {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public final void onNetworkEvent(int event, int arg) {
        screenState = 11;
        switch (event) {
            case 0:
                String hint = null;
                switch (hintIndex) {
                    case 0:
                        hint = "游戏需要下载10K左右场景数据，这需要30秒左右。正在连接网络，请稍候...";
                        break;
                    case 1:
                        hint = new StringBuffer().append("读取").append(dialogTexts[0]).append("...").toString();
                        break;
                    case 2:
                        hint = "正在发送消息...";
                        break;
                    case 3:
                        hint = "正在接收数据...";
                        break;
                    default:
                        break;
                }
                showMessage(hint, 60000);
                flushScreen();
                return;
            case 1:
                switch (hintIndex) {
                    case 0:
                        flushScreen();
                        showMessage("下载完成，保存数据！", 1000);
                        break;
                    case 2:
                        showMessage("消息发送成功！", 500);
                        this.activeMenu.activate();
                        break;
                    case 3:
                        showMessage("正在断开网络.", 500);
                        showMessageList(commandHandler.getResponse());
                        this.activeMenu.activate();
                        break;
                    case 1:
                        System.out.println("script_showMessage");
                        showMessage(commandHandler.getResponse(), 10000);
                        break;
                    default:
                        break;
                }
                flushScreen();
                return;
            case 2:
                if (hintIndex == 0) {
                    showMessage(new StringBuffer().append("下载进度：").append(commandHandler.getProgress()).append("%").toString(), 5000);
                }
                return;
            case 3:
            case 101:
                showMessage("连接失败，请重试或改变游戏设置的连接方式！", 0);
                return;
            default:
                return;
        }
    }

    public final void showMessageList(String data) {
        Form form = new Form(dialogTexts[1]);
        String[] lines = addTimer(data.replace('|', '\n'), 999999);
        for (int i = 0; i < lines.length; i++) {
            form.append(new StringBuffer().append(lines[i]).append('\n').toString());
            if (i % 2 == 1) {
                form.append("------------------------\n");
            }
        }
        form.addCommand(backCommand);
        form.addCommand(nextPageCommand);
        form.addCommand(prevPageCommand);
        form.setCommandListener(this);
        GameMidlet.display.setCurrent(form);
    }

    public final void showLevelPurchase() {
        Form form = new Form("关卡购买");
        form.append("本关是收费关，需要短信购买！点击确定发送短信（小提示：每隔两个免费关会有一个收费关）！信息成功发送每次收取一元人民币！");
        form.addCommand(buyConfirmCommand);
        form.addCommand(closeCommand);
        form.setCommandListener(this);
        GameMidlet.display.setCurrent(form);
    }

    public final void showRevivePurchase() {
        Form form = new Form("人物复活");
        form.append("没有生命药剂了吗？发送短信让你的人物复活吧！点击确定发送短信（小提示：本功能可以将两个主角的血都加满）！信息成功发送每次收取一元人民币！");
        form.addCommand(confirmCommand);
        form.addCommand(returnCommand);
        form.setCommandListener(this);
        GameMidlet.display.setCurrent(form);
    }

    public final void showHealPurchase() {
        Form form = new Form("增加药品");
        form.append("生命药剂可以让您的角色复活或者增加当前角色的生命，点击确定发送短信增加一瓶生命药剂（小提示：游戏中按7号键使用生命药剂恢复当前角色的生命）！信息成功发送每次收取一元人民币！");
        form.addCommand(healConfirmCommand);
        form.addCommand(returnCommand);
        form.setCommandListener(this);
        GameMidlet.display.setCurrent(form);
    }

    public final void showDifficultyPurchase() {
        Form form = new Form("降低难度");
        form.append("游戏的难度太高了吗？点击确定发送短信降低游戏难度，只能降低一次哦（小提示：游戏的难度只能降低一个级别，不要太贪心哦）！信息成功发送每次收取一元人民币！");
        form.addCommand(acceptCommand);
        form.addCommand(returnCommand);
        form.setCommandListener(this);
        GameMidlet.display.setCurrent(form);
    }

    public final void showStrategyPurchase() {
        Form form = new Form("查看功略");
        form.append("想查看本关的功略吗？点击确定发送短信查看本关的功略，每关只用发送一次哦（小提示：以后任何时候只要想查看本关功略，只要按9号键即可）！信息成功发送每次收取一元人民币！");
        form.addCommand(strategyConfirmCommand);
        form.addCommand(returnCommand);
        form.setCommandListener(this);
        GameMidlet.display.setCurrent(form);
    }

    public final void showStrategy() {
        if (stage >= 0 && stage < stageGuides.length) {
            Form form = new Form("功略");
            form.append(stageGuides[stage]);
            form.addCommand(applyCommand);
            form.addCommand(returnCommand);
            form.setCommandListener(this);
            GameMidlet.display.setCurrent(form);
        }
    }

}
