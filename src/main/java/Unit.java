import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

/**
 * state holds the kind while the unit is active. advanceFrame negates it to mark the unit
 * finished.
 */
public final class Unit
{
    public int state;
    public int index;
    public short objIndex;
    public int x;
    public int y;
    public int centerX;
    public byte facing;
    public int action;
    public int queuedAction;
    public byte phase;
    public int health;
    public int maxHealth;
    public int attackPower;
    public byte attackType;
    public int attackX;
    public int attackY;
    public int attackW;
    public int attackH;
    public int hurtX;
    public int hurtBottom;
    public int hurtW;
    public int hurtH;
    public int flags;
    public int slot;
    public boolean drawn;
    
    private BattleEngine engine;
    private FrameStrip sprite;
    private int frame;
    
    // The combo table. Facing-bound entries come first, as the first match wins. A positive value
    // starts that action now, a negative one queues it after the current action.
    public static final int triggerCount = 6;
    public static final int[] triggerType = { 6, 4, 0, 0, 0, 0 };
    public static final int[] triggerAction = { 0, 0, 0, 8, 9, 2 };
    public static final long[] triggerMask = { 0x65L, 0x45L, 0x5L, 0x5L, 0x5L, 0x5L };
    public static final int[] triggerValue = { 11, 11, 8, -9, -10, 12 };
    
    // Frame size of each kind: 0 hero, 1 sword, 2 thrower, 3 charger, 4 brute, 6 object, 7 item,
    // 8 missile, 9 effect. Items, missiles and effects cannot be hurt, and missiles are removed
    // outside the section.
    private static final int[] KIND_WIDTH = { 16, 16, 16, 16, 24, 0, 20, 10, 8, 16 };
    private static final int[] KIND_HEIGHT = { 28, 28, 28, 28, 34, 0, 20, 10, 4, 16 };
    private static final int[] KIND_FLAGS = { 0, 0, 0, 0, 0, 0, 0, 1, 9, 1 };
    
    // Columns of ACTIONS
    private static final int LENGTH = 0; // ticks the action plays
    private static final int POSE = 1; // frame of the kind's strip
    private static final int NEXT = 2; // follow-up action; -1 finishes the unit
    private static final int MOVE_X = 3; // px per tick along the facing
    private static final int MOVE_Y = 4; // px per tick across the lanes
    private static final int STRIKE = 5; // frame of the attack and the event; -1 every frame
    private static final int POWER = 6;
    private static final int TYPE = 7; // 1 hit, 2 knock-down
    private static final int EVENT = 8; // raised through onUnitEvent, 0 none
    private static final int FLAGS = 9; // 1 cannot be hurt, 2 knocked down: finishes at 0 health
    
    /**
     * Rows are indexed by action number, which is what NEXT and setAction use: hero 0..21, sword
     * 22..35, thrower 36..48, charger 49..62, brute 63..76, object 77..81, items 82..86, missile
     * 88, effects 90..94. A null row is never a valid action.
     */
    private static final short[][] ACTIONS =
    {
        // Hero: stand, walk, jump, block, hit front/behind, knocked down front/behind
        { 8, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 3, 1, 0, 3, 0, 0, 0, 0, 0, 0 },
        { 6, 2, 0, 3, 0, 0, 0, 0, 0, 1 },
        { 4, 3, 0, 0, 0, 0, 0, 0, 0, 1 },
        { 4, 4, 0, -1, 0, 0, 0, 0, 0, 0 },
        { 4, 4, 0, 1, 0, 0, 0, 0, 0, 0 },
        { 10, 5, 20, -2, 0, 0, 0, 0, 0, 3 },
        { 10, 5, 20, 2, 0, 0, 0, 0, 0, 3 },
        // Hero attacks: jab, punch, kick, dash strike, jump kick
        { 4, 2, 0, 0, 0, 1, 8, 1, 0, 0 },
        { 4, 2, 0, 0, 0, 1, 10, 1, 0, 0 },
        { 6, 2, 0, 1, 0, 2, 15, 2, 0, 0 },
        { 6, 2, 0, 4, 0, 2, 12, 2, 0, 0 },
        { 6, 2, 0, 3, 0, 2, 14, 2, 0, 1 },
        null, null, null, null, null, null, null,
        // Hero: getting up, magic cast
        { 4, 0, 0, 0, 0, 0, 0, 0, 0, 1 },
        { 16, 3, 0, 0, 0, 0, 0, 0, 0, 1 },
        // Sword: idle, forward, back, up, down, stunned, cowering, hit front/behind, knocked down
        // front/behind, getting up (reappears elsewhere in the section), slash, heavy slash
        { 6, 0, 22, 0, 0, 0, 0, 0, 0, 0 },
        { 4, 1, 22, 2, 0, 0, 0, 0, 0, 0 },
        { 4, 1, 22, -2, 0, 0, 0, 0, 0, 0 },
        { 4, 1, 22, 0, -1, 0, 0, 0, 0, 0 },
        { 4, 1, 22, 0, 1, 0, 0, 0, 0, 0 },
        { 30, 4, 22, 0, 0, 0, 0, 0, 0, 0 },
        { 20, 4, 22, 0, 0, 0, 0, 0, 0, 0 },
        { 4, 4, 22, -1, 0, 0, 0, 0, 0, 0 },
        { 4, 4, 22, 1, 0, 0, 0, 0, 0, 0 },
        { 10, 5, 33, -2, 0, 0, 0, 0, 0, 3 },
        { 10, 5, 33, 2, 0, 0, 0, 0, 0, 3 },
        { 6, 0, 22, 0, 0, 5, 0, 0, 10, 1 },
        { 6, 2, 22, 0, 0, 3, 8, 1, 0, 0 },
        { 8, 2, 22, 0, 0, 5, 12, 2, 0, 0 },
        // Thrower: the same, getting up anywhere near the section, then the throw
        { 6, 0, 36, 0, 0, 0, 0, 0, 0, 0 },
        { 4, 1, 36, 2, 0, 0, 0, 0, 0, 0 },
        { 4, 1, 36, -2, 0, 0, 0, 0, 0, 0 },
        { 4, 1, 36, 0, -1, 0, 0, 0, 0, 0 },
        { 4, 1, 36, 0, 1, 0, 0, 0, 0, 0 },
        { 30, 4, 36, 0, 0, 0, 0, 0, 0, 0 },
        { 20, 4, 36, 0, 0, 0, 0, 0, 0, 0 },
        { 4, 4, 36, -1, 0, 0, 0, 0, 0, 0 },
        { 4, 4, 36, 1, 0, 0, 0, 0, 0, 0 },
        { 10, 5, 47, -2, 0, 0, 0, 0, 0, 3 },
        { 10, 5, 47, 2, 0, 0, 0, 0, 0, 3 },
        { 6, 0, 36, 0, 0, 5, 0, 0, 16, 1 },
        { 10, 2, 36, 0, 0, 5, 0, 0, 44, 0 },
        // Charger: the same, getting up anywhere near the section, then the charge and a punch
        { 6, 0, 49, 0, 0, 0, 0, 0, 0, 0 },
        { 4, 1, 49, 3, 0, 0, 0, 0, 0, 0 },
        { 4, 1, 49, -3, 0, 0, 0, 0, 0, 0 },
        { 4, 1, 49, 0, -2, 0, 0, 0, 0, 0 },
        { 4, 1, 49, 0, 2, 0, 0, 0, 0, 0 },
        { 30, 4, 49, 0, 0, 0, 0, 0, 0, 0 },
        { 20, 4, 49, 0, 0, 0, 0, 0, 0, 0 },
        { 4, 4, 49, -1, 0, 0, 0, 0, 0, 0 },
        { 4, 4, 49, 1, 0, 0, 0, 0, 0, 0 },
        { 10, 5, 60, -2, 0, 0, 0, 0, 0, 3 },
        { 10, 5, 60, 2, 0, 0, 0, 0, 0, 3 },
        { 6, 0, 49, 0, 0, 5, 0, 0, 84, 1 },
        { 8, 2, 49, 4, 0, 4, 10, 2, 0, 0 },
        { 6, 2, 49, 0, 0, 3, 8, 1, 0, 0 },
        // Brute: the same, slower and heavier
        { 8, 0, 63, 0, 0, 0, 0, 0, 0, 0 },
        { 4, 1, 63, 1, 0, 0, 0, 0, 0, 0 },
        { 4, 1, 63, -1, 0, 0, 0, 0, 0, 0 },
        { 4, 1, 63, 0, -1, 0, 0, 0, 0, 0 },
        { 4, 1, 63, 0, 1, 0, 0, 0, 0, 0 },
        { 30, 4, 63, 0, 0, 0, 0, 0, 0, 0 },
        { 20, 4, 63, 0, 0, 0, 0, 0, 0, 0 },
        { 4, 4, 63, 0, 0, 0, 0, 0, 0, 0 },
        { 4, 4, 63, 0, 0, 0, 0, 0, 0, 0 },
        { 10, 5, 74, -1, 0, 0, 0, 0, 0, 3 },
        { 10, 5, 74, 1, 0, 0, 0, 0, 0, 3 },
        { 8, 0, 63, 0, 0, 0, 0, 0, 0, 1 },
        { 8, 2, 63, 0, 0, 5, 15, 2, 0, 0 },
        { 10, 2, 63, 0, 0, 6, 20, 2, 0, 0 },
        // Breakable object: standing, breaking
        { 8, 0, 77, 0, 0, 0, 0, 0, 0, 0 },
        null, null,
        { 8, 1, -1, 0, 0, 0, 0, 0, 0, 1 },
        null,
        // Items of slots 0..4
        { 8, 0, 82, 0, 0, 0, 0, 0, 0, 0 },
        { 8, 1, 83, 0, 0, 0, 0, 0, 0, 0 },
        { 8, 2, 84, 0, 0, 0, 0, 0, 0, 0 },
        { 8, 3, 85, 0, 0, 0, 0, 0, 0, 0 },
        { 8, 4, 86, 0, 0, 0, 0, 0, 0, 0 },
        null,
        // Missile: strikes on every frame until its hit lands
        { 20, 0, -1, 5, 0, -1, 10, 1, 0, 0 },
        null,
        // Magic effects of slots 0..4
        { 24, 0, -1, 6, 0, 0, 0, 0, 0, 0 },
        { 12, 1, -1, 0, 0, 0, 0, 0, 0, 0 },
        { 10, 2, -1, 0, -1, 0, 0, 0, 0, 0 },
        { 10, 3, -1, 0, 0, 0, 0, 0, 0, 0 },
        { 12, 4, -1, 0, 0, 0, 0, 0, 0, 0 }
    };
    
    public Unit(BattleEngine engine)
    {
        this.engine = engine;
    }
    
    /**
     * This resets facing to right (6) and clears the attack. Position, health and action are left
     * alone, so setAction must follow before the unit ticks or draws.
     */
    public final void setKind(int kind)
    {
        state = kind;
        sprite = engine.game.sprites[kind];
        hurtW = KIND_WIDTH[kind];
        hurtH = KIND_HEIGHT[kind];
        facing = 6;
        phase = 0;
        attackPower = 0;
        attackType = 0;
    }
    
    public final void setAction(int action, int frame)
    {
        this.action = action;
        this.frame = frame;
        queuedAction = 0;
        // & binds tighter than |, so only bit 1 of the row joins the kind's flags. For example, a
        // missile gets 9. The knock-down bit 2 is read from the row in advanceFrame.
        flags = KIND_FLAGS[state] | ACTIONS[action][FLAGS] & 1;
        if (state == 7)
        {
            // Item rows 82..86 map to slots 0..4, so action 84 gives slot 2.
            slot = action - 82;
        }
    }
    
    /**
     * Each call plays one tick of the action. It sets this tick's attack and raises the event,
     * then switches action once LENGTH ticks have played.
     */
    public final void advanceFrame()
    {
        short[] row = ACTIONS[action];
        // Power is only set after frame 0, so the check waits until the missile has struck once.
        if (row[STRIKE] < 0 && frame > 0 && attackPower == 0)
        {
            // A missile's power is spent by the hit it lands
            state = -state;
            return;
        }
        
        // Power lasts one tick, so the attack box is live only on the STRIKE frame.
        attackPower = 0;
        attackType = 0;
        if (row[STRIKE] < 0 || row[STRIKE] == frame)
        {
            attackPower = row[POWER];
            attackType = (byte)row[TYPE];
            if (row[EVENT] != 0)
            {
                engine.onUnitEvent(this, row[EVENT]);
            }
        }
        
        // An action with LENGTH 4 plays frames 0..3 over 4 ticks and switches during the fourth.
        // STRIKE 2 falls on the third tick.
        if (++frame < row[LENGTH])
        {
            return;
        }
        
        if ((row[FLAGS] & 2) != 0 && health <= 0)
        {
            // A knock-down at 0 health finishes an enemy, and costs the hero a life
            if (this != engine.hero)
            {
                state = -state;
                return;
            }
            engine.lives--;
            health = maxHealth;
        }
        
        // NEXT -1 finishes the unit even if an action was queued.
        if (row[NEXT] < 0)
        {
            state = -state;
            return;
        }
        // 0 means nothing is queued, so action 0 (hero standing) can only be reached through NEXT.
        setAction(queuedAction != 0 ? queuedAction : row[NEXT], 0);
    }
    
    public final void applyMotion()
    {
        short[] row = ACTIONS[action];
        // facing - 5 is -1 facing left and 1 facing right
        x += (facing - 5) * row[MOVE_X];
        y += row[MOVE_Y];
        
        centerX = x;
        // x is the centre of the feet and y the feet, matching the BOTTOM | HCENTER anchor in
        // draw.
        hurtX = x - hurtW / 2;
        hurtBottom = y;
        // The attack box reaches 14 px past half the body width in the facing. A 16 px wide sword
        // gets 22 px.
        attackW = hurtW / 2 + 14;
        attackH = hurtH;
        attackX = facing == 6 ? x : x - attackW;
        attackY = y - hurtH;
    }
    
    public final void draw(Graphics graphics, int dx, int dy)
    {
        sprite.setFrame(ACTIONS[action][POSE]);
        // Facing left (4) mirrors the art, and facing right draws it as it is.
        engine.directGraphics.drawImage(sprite.image, x + dx, y + dy, Graphics.BOTTOM | Graphics.HCENTER,
                                        facing == 4 ? DirectGraphics.FLIP_HORIZONTAL : 0);
        drawn = true;
    }
}
