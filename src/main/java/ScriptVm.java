/**
 * Runs compiled bytecode scripts held in four parallel arrays: opcodes, operand types, operand
 * values and script start offsets. Each position whose opcode byte is zero continues the operands
 * of the instruction before it, and each run call decodes and executes instructions until a yield,
 * an opcode with its high bit set, or the script's end. Operands are immediates or cells of
 * numbered integer banks: bank 0 is the per-instance state, bank 1 the shared table of last
 * results per opcode, bank 2 the shared registers, and the others are set by callers. Opcodes
 * above the arithmetic range call into the game screen, the player record and battle tables.
 * initStatics must run before the first constructor, since the constructor captures the shared
 * arrays into banks 1 and 2.
 */
public final class ScriptVm
{
  /**
   * Indexed by an operand's type byte for bank references, so every type code other than 32, 48,
   * 64 and 80 must be a valid bank index below 7.
   */
  private int[] banks[];
  private MainScreen game;
  private short offsets[];
  private byte opcodes[];
  private byte types[];
  private byte values[];
  /**
   * state[0] is the current script id, state[1] the loop counter, state[2] an optional target for
   * opcode 5, and state[3] the remaining delayed run calls.
   */
  private int state[];
  public static int registers[] = null;
  /**
   * Every executed opcode writes its result here at its own opcode number, so a script can read an
   * earlier result through bank 1.
   */
  private static int results[] = null;

  // Decoded operands of the current instruction
  private static int operands[] = null;
  private static byte operandTypes[] = null;
  private static byte operandIndexes[] = null;
  private static int operandCount = 0;

  private int pc;
  /**
   * Entries start at index 1 because depth is incremented before storing, so at most 15 nested
   * calls fit.
   */
  private int callStack[];
  private int depth;
  public boolean finished;
  private boolean running;

  /**
   * These arrays are static, so every instance shares the decoded operands, registers and results.
   */
  public static void initStatics()
  {
    registers = new int[9];
    results = new int[128];
    operands = new int[8];
    operandTypes = new byte[8];
    operandIndexes = new byte[8];
  }

  public ScriptVm(MainScreen game)
  {
    depth = 0;

    state = new int[8];

    banks = new int[7][];
    banks[0] = state;
    banks[1] = results;
    banks[2] = registers;

    this.game = game;
    callStack = new int[16];
    depth = 0;
  }

  public final void load(int unused, short[] offsets, byte[] opcodes, byte[] types, byte[] values)
  {
    this.offsets = offsets;
    this.opcodes = opcodes;
    this.types = types;
    this.values = values;
  }

  public final void setBank(int bankIndex, int[] bank)
  {
    this.banks[bankIndex] = bank;
  }

  public final void setSlot(int unused, int index, int value)
  {
    banks[6][index] = value;
  }

  public final int getSlot(int unused, int index)
  {
    return banks[6][index];
  }

  /**
   * Resets the loop counter, delay and call depth, and sets state[2] to -1 so opcode 5 falls back
   * to its own operand.
   */
  public final void enter(int scriptId)
  {
    state[0] = scriptId;
    pc = offsets[scriptId];
    state[1] = 0;
    state[3] = 0;
    state[2] = -1;
    depth = 0;
  }

  public final void run()
  {
    // Handle delay
    if (state[3] > 0)
    {
      state[3]--;
      return;
    }

    running = true;
    while (running)
    {
      // Check end of script
      finished = (pc >= offsets[state[0] + 1]);
      if (finished)
        return;

      // Fetch opcode
      byte op = opcodes[pc];

      // Parse operands
      operandCount = 0;
      int p = pc;
      do
      {
        byte type = types[p];
        switch (type)
        {
          case 32: // Immediate unsigned byte
            operands[operandCount] = values[p] & 0xFF;
            operandTypes[operandCount] = type;
            p++;
            break;
          case 48: // Immediate signed byte
            operands[operandCount] = values[p];
            operandTypes[operandCount] = type;
            p++;
            break;
          case 64: // Immediate 16-bit
            // Two bytes, big-endian, sign-extended through the short cast: 0x01 0xFF gives 511 and
            // 0xFF 0x00 gives -256.
            operands[operandCount] = (short)(((values[p] & 0xFF) << 8) + (values[p + 1] & 0xFF));
            operandTypes[operandCount] = type;
            p += 2;
            break;
          case 80: // Immediate 32-bit
            operands[operandCount] = (values[p] & 0xFF) << 24 | (values[p + 1] & 0xFF) << 16 | (values[p + 2] & 0xFF) << 8 | values[p + 3] & 0xFF;
            operandTypes[operandCount] = type;
            p += 4;
            break;
          // Any other type selects a bank; the value byte is the cell index, and both are kept so
          // the opcode can write back to that cell.
          default: // Bank reference
            operands[operandCount] = banks[type][values[p]];
            operandTypes[operandCount] = type;
            operandIndexes[operandCount] = values[p];
            p++;
            break;
        }
        operandCount++;
      }
      while (opcodes[p] == 0);
      pc = p;

      // Opcodes with the high bit set stop this run after executing
      running = (op > 0);

      // Execute opcode
      int result = 0;
      switch (op & 0x7F)
      {
        case 0: // Yield until the next run
          running = false;
          break;
        case 1: // Debug print
          if (operandCount == 1)
          {
            System.out.println("Array_" + operandTypes[0] + "[" + operandIndexes[0] + "] = " + operands[0]);
          }
          else
          {
            if (operands[1] > 0)
              System.out.println("Array_" + operandTypes[0] + "[" + operandIndexes[0] + "] = " + operands[0]);
          }
          break;
        case 2: // End of script
          // Setting pc to the script's end makes the next loop pass report finished.
          pc = offsets[state[0] + 1];
          break;
        case 3: // CallScript(id)
          depth++;
          // Packs the script id into bits 0 to 7, the loop counter into bits 8 to 15 and the
          // resume pc from bit 16, so ids and counters must fit in one byte.
          callStack[depth] = state[0] | pc << 16 | state[1] << 8;
          state[0] = operands[0];
          pc = offsets[operands[0]];
          state[1] = 0;
          break;
        case 4: // Return from call
          if (depth > 0)
          {
            state[0] = callStack[depth] & 0xFF;
            pc = callStack[depth] >> 16 & 0xFFFF;
            // The operand is added to the saved resume position, letting a return skip forward
            // past a number of bytes.
            pc += operands[0];
            state[1] = callStack[depth] >> 8 & 0xFF;
            depth--;
          }
          break;
        case 5: // ExecuteScript / Jump
          // state[2] lives in bank 0, so a script can store a redirect target there with SetArray
          // before this opcode.
          if (state[2] < 0)
            enter(operands[0]);
          else
            enter(state[2]);
          break;
        case 6: // Repeat(n)
          state[1] = operands[0];
          break;
        case 7: // Repeat(0)
          state[1] = 0;
          break;
        case 8: // Until
          // With Repeat(3) before the body, the counter goes 3 to 2 and 2 to 1 with a jump back
          // each time, then 1 to 0 and falls through, so the body runs three times.
          state[1]--;
          if (state[1] > 0)
            pc = offsets[state[0]] + operands[0];
          break;
        case 9: // Abs
          if (operandCount == 1)
            result = Math.abs(operands[0]);
          else
            banks[operandTypes[1]][operandIndexes[1]] = Math.abs(operands[0]);
          break;
        case 10: // Add
          // The two-operand form leaves its value in results; with a third operand, which must be
          // a bank reference, the value goes into that bank cell and results keeps 0. The same
          // pattern holds for most arithmetic and logic opcodes below.
          if (operandCount == 2)
            result = operands[0] + operands[1];
          else
            banks[operandTypes[2]][operandIndexes[2]] = operands[0] + operands[1];
          break;
        case 11: // Sub
          if (operandCount == 2)
            result = operands[0] - operands[1];
          else
            banks[operandTypes[2]][operandIndexes[2]] = operands[0] - operands[1];
          break;
        case 12: // Mul
          if (operandCount == 2)
            result = operands[0] * operands[1];
          else
            banks[operandTypes[2]][operandIndexes[2]] = operands[0] * operands[1];
          break;
        case 13: // Div
          if (operandCount == 2)
            result = operands[0] / operands[1];
          else
            banks[operandTypes[2]][operandIndexes[2]] = operands[0] / operands[1];
          break;
        case 14: // Mod
          if (operandCount == 2)
            result = operands[0] % operands[1];
          else
            banks[operandTypes[2]][operandIndexes[2]] = operands[0] % operands[1];
          break;
        case 15: // Equ (==)
          if (operandCount == 2)
            result = operands[0] == operands[1] ? 1 : 0;
          else
            banks[operandTypes[2]][operandIndexes[2]] = operands[0] == operands[1] ? 1 : 0;
          break;
        case 16: // Less (<)
          if (operandCount == 2)
            result = operands[0] < operands[1] ? 1 : 0;
          else
            banks[operandTypes[2]][operandIndexes[2]] = operands[0] < operands[1] ? 1 : 0;
          break;
        case 17: // More (>)
          if (operandCount == 2)
            result = operands[0] > operands[1] ? 1 : 0;
          else
            banks[operandTypes[2]][operandIndexes[2]] = operands[0] > operands[1] ? 1 : 0;
          break;
        case 18: // LesEqu (<=)
          if (operandCount == 2)
            result = operands[0] <= operands[1] ? 1 : 0;
          else
            banks[operandTypes[2]][operandIndexes[2]] = operands[0] <= operands[1] ? 1 : 0;
          break;
        case 19: // MorEqu (>=)
          if (operandCount == 2)
            result = operands[0] >= operands[1] ? 1 : 0;
          else
            banks[operandTypes[2]][operandIndexes[2]] = operands[0] >= operands[1] ? 1 : 0;
          break;
        case 20: // Inside range (a<=x<=b)
          if (operandCount == 3)
            result = (operands[1] <= operands[0] && operands[0] <= operands[2]) ? 1 : 0;
          else
            banks[operandTypes[3]][operandIndexes[3]] = (operands[1] <= operands[0] && operands[0] <= operands[2]) ? 1 : 0;
          break;
        case 21: // Min
          if (operandCount == 2)
            result = Math.min(operands[0], operands[1]);
          else
            result = Math.min(Math.min(operands[0], operands[1]), operands[2]);
          break;
        case 22: // Max
          if (operandCount == 2)
            result = Math.max(operands[0], operands[1]);
          else
            result = Math.max(Math.max(operands[0], operands[1]), operands[2]);
          break;
        case 23: // And
          if (operandCount == 2)
            result = operands[0] & operands[1];
          else
            banks[operandTypes[2]][operandIndexes[2]] = operands[0] & operands[1];
          break;
        case 24: // Or
          if (operandCount == 2)
            result = operands[0] | operands[1];
          else
            banks[operandTypes[2]][operandIndexes[2]] = operands[0] | operands[1];
          break;
        case 25: // Xor
          if (operandCount == 2)
            result = operands[0] ^ operands[1];
          else
            banks[operandTypes[2]][operandIndexes[2]] = operands[0] ^ operands[1];
          break;
        case 26: // Clr (AND NOT)
          if (operandCount == 2)
            result = operands[0] & ~operands[1];
          else
            banks[operandTypes[2]][operandIndexes[2]] = operands[0] & ~operands[1];
          break;
        case 27: // Not
          if (operandCount == 1)
            result = ~operands[0];
          else
            banks[operandTypes[1]][operandIndexes[1]] = ~operands[0];
          break;
        case 28: // Shl
          if (operandCount == 2)
            result = operands[0] << operands[1];
          else
            banks[operandTypes[2]][operandIndexes[2]] = operands[0] << operands[1];
          break;
        case 29: // Shr
          if (operandCount == 2)
            result = operands[0] >> operands[1];
          else
            banks[operandTypes[2]][operandIndexes[2]] = operands[0] >> operands[1];
          break;
        case 30: // Ext
          if (operandCount == 2)
            result = (operands[0] >>> (operands[1] << 2)) & 0x0F;
          else
            banks[operandTypes[2]][operandIndexes[2]] = (operands[0] >>> (operands[1] << 2)) & 0x0F;
          break;
        case 31: // Rand
          if (operandCount == 2)
            result = MainCanvas.randomInt(operands[0], operands[1]);
          else
            banks[operandTypes[2]][operandIndexes[2]] = MainCanvas.randomInt(operands[0], operands[1]);
          break;
        case 32: // JumpIfLE(q,a)
          if (operands[0] <= 0)
            pc = offsets[state[0]] + operands[1];
          break;
        case 33: // JumpIfG(q,a)
          if (operands[0] > 0)
            pc = offsets[state[0]] + operands[1];
          break;
        case 34: // JumpIf(q,a,b)
          // Chooses a value rather than jumping: operands[1] when the test is positive, otherwise
          // operands[2].
          result = operands[0] > 0 ? operands[1] : operands[2];
          break;
        case 35: // SetArray(y,x,v)
          if (operandCount == 2)
            banks[operandTypes[0]][operandIndexes[0]] = operands[1];
          else
            banks[operands[0]][operands[1]] = operands[2];
          break;
        case 36: // GetArray(y,x)
          if (operandCount == 2)
            result = banks[operands[0]][operands[1]];
          else
            banks[operandTypes[2]][operandIndexes[2]] = banks[operands[0]][operands[1]];
          break;
        case 37: // Move
          result = operands[0];
          break;
        case 38: // Switch(q,a[,limit]) / cases
          if (operandCount == 2)
          {
            // Compares against results[37], the value last produced by Move, and jumps to the
            // given offset when it differs.
            if (operands[0] != results[37])
              pc = offsets[state[0]] + operands[1];
          }
          else
          {
            // Falls through only when the Move value r satisfies operands[0] < r <= operands[1];
            // for example bounds 2 and 5 admit r from 3 to 5.
            if (operands[0] >= results[37] || operands[1] < results[37])
              pc = offsets[state[0]] + operands[2];
          }
          break;
        case 39: // Jump(a)
          pc = offsets[state[0]] + operands[0];
          break;
        case 40: // Delay
          // Takes effect on later run calls; this call keeps executing unless the opcode's high
          // bit is set.
          state[3] = operands[0];
          break;
        case 41: // LoadMap
          game.loadCity(operands[0]);
          break;
        case 42: // SetPlayerAnim
          BattleField.entryFlags[operands[0]] = (byte)operands[1];
          break;
        case 43: // StartNpcDialog
          game.startScene(operands[0], operands[1]);
          break;
        case 44: // CharacterIntro
          game.showCaption(operands[0], operands[1]);
          break;
        case 45: // StartTalkScene(idx)
          game.startScene(operands[0], 0);
          break;
        case 46: // Enable(idx) - npc triggers
          BattleField.findTimers[operands[0]] = 1;
          break;
        case 47: // SetMode(q)
          game.setMode(operands[0]);
          break;
        case 48: // Say
          game.showTalk(game.messages.get(operands[0]), operands[1]);
          break;
        case 49: // PathPoint(x,y,mode)
          if (operandCount == 4)
          {
            BattleField.findX[operands[3]] = (byte)operands[0];
            BattleField.findY[operands[3]] = (byte)operands[1];
            BattleField.findOwner[operands[3]] = (byte)operands[2];
          }
          break;
        case 50: // ActiveMenu
          game.showChoices(operands[0], operands[1], operands[2]);
          break;
        case 51: // AddWeapon(q)
          game.discover(operands[0]);
          break;
        case 52: // AddNpcAtTile
          game.player.hazardX[game.player.hazardCount] = (byte)operands[0];
          game.player.hazardY[game.player.hazardCount] = (byte)operands[1];
          game.player.hazardWidth[game.player.hazardCount] = (byte)operands[2];
          game.player.hazardHeight[game.player.hazardCount] = (byte)operands[3];
          game.player.hazardScene[game.player.hazardCount] = (byte)operands[4];
          game.player.hazardEvent[game.player.hazardCount] = (byte)operands[5];
          // Appends at hazardCount, with all six operands truncated to bytes.
          game.player.hazardCount++;
          break;
        case 54: // AddEventShow
          game.showDialog(game.noticeTexts.get(operands[0]), game.noticeTexts.get(operands[1]));
          // Sets the game's dialog phase and step to fixed values after the dialog is shown.
          game.dialogPhase = 13;
          game.dialogStep = 12;
          break;
        case 55: // SetWeather
          game.setWeather(operands[0]);
          break;
        case 56: // Show(q)
          game.player.eventOff[operands[0]] = 1;
          break;
        case 57: // Hide(q)
          game.player.eventOff[operands[0]] = 0;
          break;
        case 58: // Save()
          game.player.save();
          break;
        case 59: // LoadPlayerLocation
          game.enterCity();
          break;
        case 60: // Next ship type, upgrade bonuses reset
          game.player.setBoatType(0, game.player.boatTypes[0] + 1);
          game.player.boltHp = 0;
          game.player.boostSize = 0;
          game.player.boostPower = 0;
          game.player.bonusCapacity = 0;
          break;
        case 61: // UnlockSkill
          game.player.setMove(operands[0], operands[1], operands[2]);
          break;
        case 62: // Clear a range of slots
          // Sets boat states for the slot range starting at operands[0] and spanning operands[1]
          // slots.
          for (int skillSlot = operands[0]; skillSlot < operands[0] + operands[1]; skillSlot++)
            game.player.boatState[skillSlot] = 5;
          break;
        case 63: // Reset a range of slots
          for (int battleSlot = operands[0]; battleSlot < operands[0] + operands[1]; battleSlot++)
          {
            game.player.boatHpCur[battleSlot] = game.player.boatHpMax[battleSlot];
            game.player.boatDmgCur[battleSlot] = game.player.boatDmgMax[battleSlot];
            game.player.boatState[battleSlot] = 3;
            game.player.boatWait[battleSlot] = 0;
            // Restores each boat in the range to its maximum values and to the first point of its
            // path, shifting by 4 to scale tile coordinates by 16.
            game.player.boatPixelX[battleSlot] = game.player.getPathX(game.player.boatMapId[battleSlot], 0) << 4;
            game.player.boatPixelY[battleSlot] = game.player.getPathY(game.player.boatMapId[battleSlot], 0) << 4;
          }
          break;
        case 64: // MoveCursorTo(x,y)
          // Tile coordinates are multiplied by 16 before being passed to the cursor.
          game.cursor.moveTo(operands[0] << 4, operands[1] << 4);
          break;
        case 65: // BattleEnd
          MainCanvas.fillScreen(2);
          game.setMode(16);
          break;
      }
      // Stored even for opcodes that set nothing, so an opcode's entry becomes 0 in that case.
      results[op & 0x7F] = result;
    }
  }
}
