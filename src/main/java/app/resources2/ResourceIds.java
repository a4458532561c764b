/*
 * Holds a fixed table of named int values: scalar constants from 0 to 62, and int arrays whose
 * non-empty entries are large positive numbers. Every field is set by a literal initializer, and
 * nothing is computed. The class has no methods and only an empty constructor, so callers read the
 * fields directly through the class name. The scalars are compile-time constants that other
 * classes copy when they are compiled. Each array is built once when the class is initialized and
 * is then shared by every reader.
 */
package app.resources2;

/**
 * Being final, the class cannot be extended. Every field is static, so there is no per-object
 * state and the class name is the only handle a caller needs.
 */
public final class ResourceIds {
    /**
     * Public and empty, so new ResourceIds() compiles and returns an object that carries no data
     * of its own. Every value below is still reached through the class, so creating an instance
     * changes nothing.
     */
    public ResourceIds(){
    }

    /**
     * Each scalar is a static final int with a literal initializer, which Java treats as a
     * constant variable. The compiler copies the number into every class that names it, so a
     * change here reaches callers only after they are recompiled too. ID_A0 to ID_O0 count up from
     * 23 to 37, one step past ID_z0 at 22.
     */
    public static final int ID_A0 = 23;
    public static final int ID_A2 = 4;
    public static final int ID_A5 = 18;
    /**
     * The names ending in 6 form one run with no gaps. ID_a6 to ID_z6 hold 1 to 26 further down,
     * and ID_A6 to ID_Z6 continue from 27 to 52, so ID_Z6 equals ID_A6 plus 25.
     */
    public static final int ID_A6 = 27;
    public static final int ID_B0 = 24;
    /**
     * Values repeat freely: ID_B1, ID_B3, ID_B4 and ID_D are all 0. A number read at run time
     * therefore cannot be mapped back to one name, and two such names cannot both label cases in
     * the same switch.
     */
    public static final int ID_B1 = 0;
    public static final int ID_B2 = 5;
    public static final int ID_B3 = 0;
    public static final int ID_B4 = 0;
    public static final int ID_B5 = 19;
    public static final int ID_B6 = 28;
    public static final int ID_C0 = 25;
    public static final int ID_C1 = 1;
    public static final int ID_C2 = 6;
    public static final int ID_C3 = 1;
    public static final int ID_C4 = 1;
    public static final int ID_C5 = 20;
    public static final int ID_C6 = 29;
    /**
     * ID_D through ID_J take the consecutive values 0 to 6, one per letter (D=0, E=1 and so on up
     * to J=6).
     */
    public static final int ID_D = 0;
    public static final int ID_D0 = 26;
    public static final int ID_D2 = 7;
    public static final int ID_D4 = 2;
    public static final int ID_D5 = 21;
    public static final int ID_D6 = 30;
    public static final int ID_E = 1;
    public static final int ID_E0 = 27;
    public static final int ID_E2 = 8;
    public static final int ID_E3 = 0;
    public static final int ID_E4 = 3;
    public static final int ID_E5 = 22;
    public static final int ID_E6 = 31;
    public static final int ID_F = 2;
    public static final int ID_F0 = 28;
    public static final int ID_F2 = 9;
    public static final int ID_F3 = 1;
    public static final int ID_F4 = 4;
    public static final int ID_F5 = 23;
    public static final int ID_F6 = 32;
    public static final int ID_G = 3;
    public static final int ID_G0 = 29;
    public static final int ID_G2 = 10;
    public static final int ID_G4 = 5;
    public static final int ID_G5 = 24;
    public static final int ID_G6 = 33;
    public static final int ID_H = 4;
    public static final int ID_H0 = 30;
    public static final int ID_H2 = 11;
    public static final int ID_H3 = 0;
    public static final int ID_H4 = 6;
    public static final int ID_H5 = 25;
    public static final int ID_H6 = 34;
    public static final int ID_I = 5;
    public static final int ID_I0 = 31;
    public static final int ID_I2 = 12;
    public static final int ID_I3 = 1;
    public static final int ID_I4 = 9;
    public static final int ID_I6 = 35;
    public static final int ID_J = 6;
    public static final int ID_J0 = 32;
    public static final int ID_J2 = 13;
    public static final int ID_J3 = 2;
    public static final int ID_J4 = 10;
    /**
     * ID_J5 to ID_T5 count from 0 to 10, one per letter. After that ID_U5 is 12 and ID_V5 is 14,
     * so the step is not fixed across this group.
     */
    public static final int ID_J5 = 0;
    public static final int ID_J6 = 36;
    public static final int ID_K0 = 33;
    public static final int ID_K2 = 14;
    public static final int ID_K5 = 1;
    public static final int ID_K6 = 37;
    public static final int ID_L0 = 34;
    public static final int ID_L2 = 15;
    public static final int ID_L3 = 0;
    public static final int ID_L5 = 2;
    public static final int ID_L6 = 38;
    public static final int ID_M0 = 35;
    public static final int ID_M2 = 16;
    public static final int ID_M3 = 1;
    public static final int ID_M5 = 3;
    public static final int ID_M6 = 39;
    public static final int ID_N0 = 36;
    /**
     * ID_A2 to ID_M2 run from 4 to 16, and ID_N2 resumes at 19. ID_A2's 4 follows on from ID_z2,
     * which holds 3 in the lowercase block.
     */
    public static final int ID_N2 = 19;
    public static final int ID_N3 = 2;
    /**
     * ID_N4 to ID_U4 count from 0 to 7, one per letter, and reuse numbers also held by ID_D4 to
     * ID_J4.
     */
    public static final int ID_N4 = 0;
    public static final int ID_N5 = 4;
    public static final int ID_N6 = 40;
    /**
     * ID_O through ID_Z run from 0 to 11 in step with the letters. This run starts at 0 again,
     * independently of the ID_D to ID_J run.
     */
    public static final int ID_O = 0;
    public static final int ID_O0 = 37;
    public static final int ID_O2 = 20;
    public static final int ID_O4 = 1;
    public static final int ID_O5 = 5;
    public static final int ID_O6 = 41;
    public static final int ID_P = 1;
    /**
     * ID_P0 is 39, two above ID_O0 at 37. No name ending in 0 holds 38, so the uppercase names A0
     * to R0 cover 23 to 41 with that one gap.
     */
    public static final int ID_P0 = 39;
    public static final int ID_P1 = 0;
    public static final int ID_P4 = 2;
    public static final int ID_P5 = 6;
    public static final int ID_P6 = 42;
    public static final int ID_Q = 2;
    public static final int ID_Q0 = 40;
    public static final int ID_Q1 = 1;
    public static final int ID_Q2 = 0;
    public static final int ID_Q3 = 0;
    public static final int ID_Q4 = 3;
    public static final int ID_Q5 = 7;
    public static final int ID_Q6 = 43;
    public static final int ID_R = 3;
    public static final int ID_R0 = 41;
    public static final int ID_R2 = 1;
    public static final int ID_R4 = 4;
    public static final int ID_R5 = 8;
    public static final int ID_R6 = 44;
    public static final int ID_S = 4;
    public static final int ID_S2 = 2;
    public static final int ID_S4 = 5;
    public static final int ID_S5 = 9;
    public static final int ID_S6 = 45;
    public static final int ID_T = 5;
    /**
     * ID_T0 to ID_Z0 start again at 0 and reach 6. This repeats numbers already held by lowercase
     * names ending in 0, such as ID_e0 at 0 and ID_f0 at 1.
     */
    public static final int ID_T0 = 0;
    public static final int ID_T1 = 0;
    public static final int ID_T4 = 6;
    public static final int ID_T5 = 10;
    public static final int ID_T6 = 46;
    public static final int ID_U = 6;
    public static final int ID_U0 = 1;
    public static final int ID_U2 = 1;
    public static final int ID_U4 = 7;
    public static final int ID_U5 = 12;
    public static final int ID_U6 = 47;
    public static final int ID_V = 7;
    public static final int ID_V0 = 2;
    public static final int ID_V1 = 0;
    public static final int ID_V2 = 2;
    public static final int ID_V5 = 14;
    public static final int ID_V6 = 48;
    public static final int ID_W = 8;
    public static final int ID_W0 = 3;
    public static final int ID_W1 = 1;
    public static final int ID_W2 = 3;
    public static final int ID_W6 = 49;
    public static final int ID_X = 9;
    public static final int ID_X0 = 4;
    public static final int ID_X2 = 4;
    public static final int ID_X5 = 0;
    public static final int ID_X6 = 50;
    public static final int ID_Y = 10;
    public static final int ID_Y0 = 5;
    public static final int ID_Y2 = 6;
    public static final int ID_Y6 = 51;
    public static final int ID_Z = 11;
    public static final int ID_Z0 = 6;
    public static final int ID_Z2 = 7;
    public static final int ID_Z5 = 0;
    public static final int ID_Z6 = 52;
    /**
     * ID_a2, ID_b2 and ID_c2 hold 0, 1 and 2, the same numbers as ID_w2, ID_x2 and ID_y2 further
     * down.
     */
    public static final int ID_a2 = 0;
    public static final int ID_a3 = 8;
    /**
     * The run of names ending in 6 starts here at 1, not 0; no name ending in 6 holds 0.
     */
    public static final int ID_a6 = 1;
    /**
     * ID_a7 to ID_h7 count from 55 to 62, and 62 is the largest scalar in the class. No scalar
     * holds 53 or 54. ID_j7, ID_k7 and ID_l7 further down start again at 0, 1 and 2.
     */
    public static final int ID_a7 = 55;
    public static final int ID_b2 = 1;
    public static final int ID_b3 = 9;
    public static final int ID_b6 = 2;
    public static final int ID_b7 = 56;
    public static final int ID_c0 = 3;
    public static final int ID_c1 = 0;
    public static final int ID_c2 = 2;
    public static final int ID_c5 = 0;
    public static final int ID_c6 = 3;
    public static final int ID_c7 = 57;
    public static final int ID_d1 = 1;
    /**
     * ID_d3 to ID_m3 count from 0 to 9. ID_o3 to ID_u3 then restart at 0 and reach 6, and ID_v3
     * and ID_w3 jump to 10 and 11.
     */
    public static final int ID_d3 = 0;
    public static final int ID_d6 = 4;
    public static final int ID_d7 = 58;
    public static final int ID_e0 = 0;
    public static final int ID_e3 = 1;
    public static final int ID_e5 = 0;
    public static final int ID_e6 = 5;
    public static final int ID_e7 = 59;
    public static final int ID_f0 = 1;
    public static final int ID_f1 = 0;
    public static final int ID_f3 = 2;
    public static final int ID_f5 = 1;
    public static final int ID_f6 = 6;
    public static final int ID_f7 = 60;
    /**
     * ID_g0 to ID_z0 count from 3 to 22, one per letter, after ID_e0 and ID_f0 at 0 and 1. ID_c0
     * also holds 3, matching ID_g0.
     */
    public static final int ID_g0 = 3;
    public static final int ID_g1 = 1;
    public static final int ID_g3 = 3;
    public static final int ID_g5 = 2;
    public static final int ID_g6 = 7;
    public static final int ID_g7 = 61;
    public static final int ID_h0 = 4;
    public static final int ID_h1 = 2;
    public static final int ID_h3 = 4;
    public static final int ID_h4 = 0;
    public static final int ID_h6 = 8;
    public static final int ID_h7 = 62;
    public static final int ID_i0 = 5;
    public static final int ID_i3 = 5;
    public static final int ID_i5 = 0;
    public static final int ID_i6 = 9;
    public static final int ID_j0 = 6;
    /**
     * ID_j1 to ID_z1 count from 0 to 16 with no gaps, one per letter.
     */
    public static final int ID_j1 = 0;
    public static final int ID_j3 = 6;
    /**
     * ID_j5 to ID_z5 hold 1 to 17, and ID_A5 to ID_H5 carry on from 18 to 25. ID_c5, ID_e5 and
     * ID_i5 each hold 0.
     */
    public static final int ID_j5 = 1;
    public static final int ID_j6 = 10;
    public static final int ID_j7 = 0;
    public static final int ID_k0 = 7;
    public static final int ID_k1 = 1;
    public static final int ID_k3 = 7;
    public static final int ID_k5 = 2;
    public static final int ID_k6 = 11;
    public static final int ID_k7 = 1;
    public static final int ID_l = 0;
    public static final int ID_l0 = 8;
    public static final int ID_l1 = 2;
    public static final int ID_l3 = 8;
    public static final int ID_l5 = 3;
    public static final int ID_l6 = 12;
    public static final int ID_l7 = 2;
    public static final int ID_m = 1;
    public static final int ID_m0 = 9;
    public static final int ID_m1 = 3;
    public static final int ID_m3 = 9;
    public static final int ID_m5 = 4;
    public static final int ID_m6 = 13;
    public static final int ID_n = 2;
    public static final int ID_n0 = 10;
    public static final int ID_n1 = 4;
    public static final int ID_n4 = 0;
    public static final int ID_n5 = 5;
    public static final int ID_n6 = 14;
    public static final int ID_o = 3;
    public static final int ID_o0 = 11;
    public static final int ID_o1 = 5;
    public static final int ID_o3 = 0;
    public static final int ID_o5 = 6;
    public static final int ID_o6 = 15;
    public static final int ID_p = 4;
    public static final int ID_p0 = 12;
    public static final int ID_p1 = 6;
    public static final int ID_p3 = 1;
    public static final int ID_p5 = 7;
    public static final int ID_p6 = 16;
    public static final int ID_q = 5;
    public static final int ID_q0 = 13;
    public static final int ID_q1 = 7;
    public static final int ID_q3 = 2;
    /**
     * ID_q4 and ID_n4 both hold 0. ID_r4 to ID_z4 then count from 1 to 9.
     */
    public static final int ID_q4 = 0;
    public static final int ID_q5 = 8;
    public static final int ID_q6 = 17;
    public static final int ID_r = 6;
    public static final int ID_r0 = 14;
    public static final int ID_r1 = 8;
    public static final int ID_r3 = 3;
    public static final int ID_r4 = 1;
    public static final int ID_r5 = 9;
    public static final int ID_r6 = 18;
    public static final int ID_s = 7;
    public static final int ID_s0 = 15;
    public static final int ID_s1 = 9;
    public static final int ID_s3 = 4;
    public static final int ID_s4 = 2;
    public static final int ID_s5 = 10;
    public static final int ID_s6 = 19;
    public static final int ID_t0 = 16;
    public static final int ID_t1 = 10;
    public static final int ID_t3 = 5;
    public static final int ID_t4 = 3;
    public static final int ID_t5 = 11;
    public static final int ID_t6 = 20;
    public static final int ID_u0 = 17;
    public static final int ID_u1 = 11;
    public static final int ID_u2 = 0;
    public static final int ID_u3 = 6;
    public static final int ID_u4 = 4;
    public static final int ID_u5 = 12;
    public static final int ID_u6 = 21;
    public static final int ID_v = 0;
    public static final int ID_v0 = 18;
    public static final int ID_v1 = 12;
    public static final int ID_v3 = 10;
    public static final int ID_v4 = 5;
    public static final int ID_v5 = 13;
    public static final int ID_v6 = 22;
    public static final int ID_w = 1;
    public static final int ID_w0 = 19;
    public static final int ID_w1 = 13;
    public static final int ID_w2 = 0;
    public static final int ID_w3 = 11;
    public static final int ID_w4 = 6;
    public static final int ID_w5 = 14;
    public static final int ID_w6 = 23;
    public static final int ID_x0 = 20;
    public static final int ID_x1 = 14;
    public static final int ID_x2 = 1;
    public static final int ID_x4 = 7;
    public static final int ID_x5 = 15;
    public static final int ID_x6 = 24;
    public static final int ID_y0 = 21;
    public static final int ID_y1 = 15;
    public static final int ID_y2 = 2;
    public static final int ID_y3 = 0;
    public static final int ID_y4 = 8;
    public static final int ID_y5 = 16;
    public static final int ID_y6 = 25;
    public static final int ID_z0 = 22;
    public static final int ID_z1 = 16;
    public static final int ID_z2 = 3;
    public static final int ID_z3 = 1;
    public static final int ID_z4 = 9;
    public static final int ID_z5 = 17;
    public static final int ID_z6 = 26;

    /**
     * Unlike the scalars, these arrays are not compile-time constants. Each initializer creates a
     * new array when the class is initialized, and all readers share that one object. final fixes
     * only the field's reference, so a write into an element is seen everywhere. ARR_a holds 29
     * values in ascending order; its indices run from 0 to 28, and ARR_a[29] throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] ARR_a = {2130968694, 2130968701, 2130968702, 2130968880, 2130968881, 2130968882, 2130968883, 2130968884, 2130968885, 2130968924, 2130968946, 2130968947, 2130968981, 2130969083, 2130969090, 2130969096, 2130969097, 2130969102, 2130969127, 2130969146, 2130969268, 2130969392, 2130969461, 2130969470, 2130969471, 2130969602, 2130969605, 2130969947, 2130969957};
    /**
     * Holds one value, so only index 0 is valid. The same number, 16842931, also opens ARR_o2 and
     * ARR_K1.
     */
    public static final int[] ARR_b = {16842931};
    public static final int[] ARR_c = {16843071};
    /**
     * Has length 0: a loop over it runs zero times, any index throws, and
     * Arrays.binarySearch(ARR_d, x) returns -1 for every x.
     */
    public static final int[] ARR_d = {};
    /**
     * Five of these six ascending values also appear in ARR_a; only 2130968840 does not. Because
     * the order holds, Arrays.binarySearch(ARR_e, 2130969083) returns 3. A value between
     * 2130968840 and 2130969083 returns -4, meaning insertion point 3.
     */
    public static final int[] ARR_e = {2130968694, 2130968701, 2130968840, 2130969083, 2130969605, 2130969957};
    public static final int[] ARR_f = {2130969014, 2130969133};
    /**
     * Eight ascending values. Every element in this class is positive and below Integer.MAX_VALUE
     * (2147483647), so ordinary signed comparison keeps them in the order written.
     */
    public static final int[] ARR_g = {16842994, 2130968751, 2130968752, 2130969253, 2130969254, 2130969387, 2130969553, 2130969555};
    /**
     * Same six values, in the same order, as ARR_X4. They are still two distinct arrays: ARR_h ==
     * ARR_X4 is false while Arrays.equals(ARR_h, ARR_X4) is true, and writing into one leaves the
     * other unchanged.
     */
    public static final int[] ARR_h = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] ARR_i = {16842960, 16843161};
    /**
     * Begins with 16843161, the second entry of ARR_i and the only entry of ARR_Y4, so that number
     * sits at index 0 here but at index 1 in ARR_i.
     */
    public static final int[] ARR_j = {16843161, 16843849, 16843850, 16843851};
    public static final int[] ARR_k = {16842964, 16843919, 16844096, 2130968981, 2130969015, 2130969243, 2130969244, 2130969596};
    public static final int[] ARR_t = {2130969590, 2130969591, 2130969593, 2130969594};
    public static final int[] ARR_u = {2130969240, 2130969241};
    public static final int[] ARR_x = {16843033, 2130969579, 2130969945, 2130969946};
    public static final int[] ARR_y = {16843074, 2130969941, 2130969942, 2130969943};
    public static final int[] ARR_z = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    /**
     * Twenty-two ascending values. Its last four, 2130969062, 2130969071, 2130969862 and
     * 2130969896, are also the last four of ARR_I5, in the same order.
     */
    public static final int[] ARR_A = {16842804, 2130968688, 2130968689, 2130968690, 2130968691, 2130968692, 2130968965, 2130968966, 2130968967, 2130968968, 2130968970, 2130968971, 2130968972, 2130968973, 2130968984, 2130969040, 2130969062, 2130969071, 2130969169, 2130969246, 2130969862, 2130969896};
    /**
     * The longest array in the class, kept in ascending order from 16842839 up to 2130970035, so a
     * binary search can be used on it.
     */
    public static final int[] ARR_B = {16842839, 16842926, 2130968625, 2130968626, 2130968627, 2130968628, 2130968629, 2130968630, 2130968631, 2130968632, 2130968633, 2130968634, 2130968635, 2130968636, 2130968637, 2130968639, 2130968640, 2130968641, 2130968642, 2130968643, 2130968644, 2130968645, 2130968646, 2130968647, 2130968648, 2130968649, 2130968650, 2130968651, 2130968652, 2130968653, 2130968654, 2130968655, 2130968656, 2130968657, 2130968664, 2130968666, 2130968667, 2130968668, 2130968669, 2130968687, 2130968727, 2130968744, 2130968745, 2130968746, 2130968747, 2130968748, 2130968754, 2130968755, 2130968780, 2130968789, 2130968848, 2130968849, 2130968850, 2130968851, 2130968852, 2130968853, 2130968854, 2130968861, 2130968862, 2130968869, 2130968895, 2130968943, 2130968944, 2130968945, 2130968948, 2130968950, 2130968975, 2130968976, 2130968978, 2130968979, 2130968980, 2130969096, 2130969118, 2130969249, 2130969250, 2130969251, 2130969252, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969427, 2130969428, 2130969429, 2130969460, 2130969462, 2130969478, 2130969480, 2130969481, 2130969482, 2130969527, 2130969530, 2130969531, 2130969532, 2130969567, 2130969568, 2130969807, 2130969873, 2130969875, 2130969876, 2130969877, 2130969879, 2130969880, 2130969881, 2130969882, 2130969890, 2130969891, 2130969959, 2130969960, 2130969961, 2130969962, 2130970012, 2130970026, 2130970027, 2130970028, 2130970029, 2130970030, 2130970031, 2130970032, 2130970033, 2130970034, 2130970035};
    public static final int[] ARR_C = {2130968695, 2130968705, 2130968707, 2130969098, 2130969336, 2130969398, 2130970011};
    public static final int[] ARR_K = {16843065, 2130969088, 2130969128, 2130969347, 2130969546, 2130969548, 2130969969, 2130969972, 2130969974};
    /**
     * Eleven values. Its last three (indices 8 to 10) are exactly the contents of ARR_g2, so
     * ARR_L[8] equals ARR_g2[0].
     */
    public static final int[] ARR_L = {2130968703, 2130968981, 2130969026, 2130969027, 2130969028, 2130969029, 2130969030, 2130969091, 2130969421, 2130969423, 2130969424};
    /**
     * Like ARR_L, it starts with 2130968703. That number also appears at other positions in ARR_N,
     * ARR_R1, ARR_v2, ARR_M4, ARR_s7 and ARR_n7, so a shared value does not imply a shared index.
     */
    public static final int[] ARR_M = {2130968703, 2130968981, 2130969138, 2130969141, 2130969143, 2130969144, 2130969147, 2130969159, 2130969160, 2130969161, 2130969168, 2130969343};
    public static final int[] ARR_N = {16843840, 2130968703, 2130968714, 2130968715, 2130968716, 2130968717, 2130968718, 2130968720, 2130968721, 2130968722, 2130969077, 2130969540, 2130969543};
    public static final int[] ARR_a0 = {2130968670};
    /**
     * Thirteen ascending values. It holds 2130968886, 2130968887, 2130968889, 2130968890 and
     * 2130968892, while ARR_A4 also holds 2130968888 and 2130968891 between them.
     */
    public static final int[] ARR_b0 = {16843071, 16843072, 2130968758, 2130968759, 2130968760, 2130968762, 2130968763, 2130968764, 2130968886, 2130968887, 2130968889, 2130968890, 2130968892};
    public static final int[] ARR_d0 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968783, 2130968784, 2130968787, 2130968788, 2130968790, 2130968791, 2130968792, 2130968794, 2130968795, 2130968796, 2130968797, 2130968798, 2130968799, 2130968800, 2130968805, 2130968806, 2130968807, 2130968809, 2130968833, 2130968834, 2130968835, 2130968836, 2130968837, 2130968838, 2130968839, 2130968994, 2130969089, 2130969103, 2130969107, 2130969493, 2130969540, 2130969543, 2130969550, 2130969892, 2130969901};
    /**
     * Shares 2130969536 and 2130969557 with ARR_P2, but at indices 4 and 6 here and at 1 and 2
     * there.
     */
    public static final int[] ARR_S0 = {2130968782, 2130968801, 2130968802, 2130968803, 2130969536, 2130969556, 2130969557};
    public static final int[] ARR_a1 = {2130969129, 2130969131, 2130969132};
    public static final int[] ARR_b1 = {2130968829, 2130968832};
    /**
     * Its middle entry, 2130969328, is the only entry of ARR_g4.
     */
    public static final int[] ARR_e1 = {2130968830, 2130969328, 2130969537};
    public static final int[] ARR_i1 = {2130968844, 2130968845, 2130968893, 2130969017, 2130969018, 2130969019, 2130969020, 2130969021, 2130969022, 2130969023, 2130969339, 2130969522, 2130969524, 2130969597, 2130969947, 2130969948, 2130969958};
    public static final int[] ARR_A1 = {2130969178, 2130969179};
    public static final int[] ARR_D1 = {16843173, 16843551, 16844359, 2130968671, 2130969165};
    public static final int[] ARR_E1 = {16843015, 2130968749, 2130968756, 2130968757};
    /**
     * ARR_F1, ARR_G1, ARR_I1 and ARR_m2 share a long run starting at 2130969180, but the runs
     * differ. ARR_F1 has 2130969198 and 2130969221, which ARR_I1 lacks, and ARR_m2 lacks
     * 2130969214. Once past such a gap, the same index gives different values in each array.
     */
    public static final int[] ARR_F1 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968675, 2130968676, 2130968709, 2130968710, 2130968711, 2130968776, 2130968875, 2130968876, 2130968964, 2130969042, 2130969043, 2130969044, 2130969045, 2130969046, 2130969047, 2130969048, 2130969049, 2130969050, 2130969051, 2130969052, 2130969053, 2130969054, 2130969056, 2130969057, 2130969058, 2130969059, 2130969060, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969238, 2130969242, 2130969368, 2130969369, 2130969435, 2130969448, 2130969454, 2130969472, 2130969473, 2130969474, 2130969977, 2130969980, 2130969982, 2130970017};
    /**
     * Includes 2130969239 between 2130969238 and 2130969242, a value ARR_F1 does not contain.
     */
    public static final int[] ARR_G1 = {16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968709, 2130968710, 2130968711, 2130968776, 2130968821, 2130968822, 2130968823, 2130968824, 2130968825, 2130968872, 2130968875, 2130968876, 2130969042, 2130969043, 2130969044, 2130969045, 2130969046, 2130969047, 2130969048, 2130969049, 2130969050, 2130969051, 2130969052, 2130969053, 2130969054, 2130969056, 2130969057, 2130969058, 2130969059, 2130969060, 2130969172, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969238, 2130969239, 2130969242};
    public static final int[] ARR_H1 = {2130968878, 2130969453};
    /**
     * Skips 2130969198 and 2130969221 inside the shared run. From those points on, its entries sit
     * one and then two places earlier than the matching entries in ARR_F1.
     */
    public static final int[] ARR_I1 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968675, 2130968676, 2130968709, 2130968710, 2130968711, 2130968776, 2130968871, 2130968875, 2130968876, 2130968941, 2130968964, 2130969042, 2130969043, 2130969044, 2130969045, 2130969046, 2130969047, 2130969048, 2130969049, 2130969050, 2130969051, 2130969052, 2130969053, 2130969054, 2130969056, 2130969057, 2130969058, 2130969059, 2130969060, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969222, 2130969223, 2130969224, 2130969225, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969238, 2130969242, 2130969368, 2130969369, 2130969435, 2130969448, 2130969454, 2130969474, 2130969980, 2130969982};
    public static final int[] ARR_J1 = {2130969164, 2130969595};
    public static final int[] ARR_K1 = {16842931, 2130969175, 2130969176, 2130969177, 2130969226, 2130969236, 2130969237};
    public static final int[] ARR_L1 = {2130968685, 2130968918, 2130968919, 2130968920, 2130968921, 2130968922, 2130968923, 2130968925, 2130968926, 2130968927, 2130969344};
    public static final int[] ARR_M1 = {2130968683, 2130968684, 2130968708, 2130968847, 2130968969, 2130969076, 2130969566, 2130969929};
    public static final int[] ARR_N1 = {2130968843, 2130968981, 2130969024, 2130969089, 2130969550, 2130969554};
    public static final int[] ARR_O1 = {2130968712, 2130968713};
    /**
     * Opens with 16842766, which is also the first entry of ARR_R3, ARR_K4 and ARR_Y5 and the
     * second entry of ARR_S3.
     */
    public static final int[] ARR_R1 = {16842766, 2130968703, 2130968704, 2130968726, 2130968981, 2130968994, 2130969031, 2130969032, 2130969089, 2130969099, 2130969338, 2130969468, 2130969493, 2130969540, 2130969543, 2130969550, 2130970008};
    /**
     * Holds only 2130968712, the first of the two entries in ARR_O1.
     */
    public static final int[] ARR_S1 = {2130968712};
    public static final int[] ARR_U1 = {2130969155, 2130969247};
    public static final int[] ARR_X1 = {2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 2130969068, 2130969069};
    public static final int[] ARR_Y1 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969061, 2130969070, 2130969071, 2130969072, 2130969987};
    public static final int[] ARR_Z1 = {16843017, 16843264, 2130969074};
    public static final int[] ARR_d2 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    /**
     * Its first entry, 16843173, is also the first entry of ARR_D1.
     */
    public static final int[] ARR_e2 = {16843173, 16844052};
    public static final int[] ARR_f2 = {2130968673, 2130968723, 2130968743, 2130968894, 2130968914, 2130969119, 2130969120, 2130969121, 2130969122, 2130969410, 2130969495, 2130969496, 2130969497, 2130970019};
    public static final int[] ARR_g2 = {2130969421, 2130969423, 2130969424};
    public static final int[] ARR_h2 = {16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968917, 2130969075, 2130969368, 2130969370, 2130969977, 2130969980, 2130969982};
    /**
     * Has the same 21-element length as ARR_k2, and indices 0 to 15 match. At index 16 this array
     * holds 2130970021 while ARR_k2 holds 2130970020, and the tails stay offset by one: this one
     * ends with 2130970025, ARR_k2 with 2130970024.
     */
    public static final int[] ARR_i2 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968917, 2130969075, 2130969368, 2130969370, 2130969980, 2130969982, 2130970021, 2130970022, 2130970023, 2130970024, 2130970025};
    public static final int[] ARR_j2 = {2130968917, 2130968964, 2130969075, 2130969162, 2130969370, 2130969435, 2130969437, 2130969438, 2130969439, 2130969440, 2130969558, 2130969980};
    public static final int[] ARR_k2 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968917, 2130969075, 2130969368, 2130969370, 2130969980, 2130969982, 2130970020, 2130970021, 2130970022, 2130970023, 2130970024};
    public static final int[] ARR_l2 = {2130969075, 2130969370, 2130969371, 2130969372, 2130969401, 2130969403, 2130969404, 2130969984, 2130969985, 2130969986, 2130970014, 2130970015, 2130970016};
    /**
     * Seventy-four ascending values. Of the run from 2130969180 to 2130969242, it leaves out
     * 2130969214, 2130969226, 2130969236 and 2130969237.
     */
    public static final int[] ARR_m2 = {16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968709, 2130968710, 2130968711, 2130968776, 2130968875, 2130968876, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969238, 2130969242, 2130969337, 2130969341, 2130969346, 2130969350};
    public static final int[] ARR_n2 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130968947, 2130968949, 2130969342, 2130969549};
    public static final int[] ARR_o2 = {16842931, 16842996, 16842997, 16843137};
    public static final int[] ARR_p2 = {2130969126, 2130969130};
    public static final int[] ARR_q2 = {16843436, 16843437};
    public static final int[] ARR_r2 = {2130968696, 2130968697, 2130968698, 2130968699};
    public static final int[] ARR_s2 = {2130969305, 2130969306, 2130969307, 2130969308, 2130969309};
    /**
     * Holds only 16843296, which is the entry at index 2 of ARR_o4.
     */
    public static final int[] ARR_t2 = {16843296};
    /**
     * Twenty-one ascending values. Its second to fifth entries, 16843191 to 16843194, are also the
     * first four entries of ARR_c3.
     */
    public static final int[] ARR_v2 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968703, 2130968704, 2130968902, 2130968981, 2130969102, 2130969104, 2130969105, 2130969106, 2130969108, 2130969109, 2130969493, 2130969540, 2130969543, 2130969598, 2130969599};
    public static final int[] ARR_P2 = {2130968781, 2130969536, 2130969557};
    public static final int[] ARR_T2 = {16843277, 2130968930, 2130968931, 2130968932, 2130968933, 2130969396, 2130969479, 2130970036, 2130970037, 2130970038};
    public static final int[] ARR_c3 = {16843191, 16843192, 16843193, 16843194, 2130969139, 2130969148, 2130969149, 2130969156, 2130969157, 2130969161};
    /**
     * Ends with 2130969598 and 2130969599, the same final pair as ARR_v2 and ARR_A4.
     */
    public static final int[] ARR_n3 = {16843237, 2130968761, 2130968783, 2130968785, 2130968786, 2130968787, 2130969493, 2130969540, 2130969543, 2130969592, 2130969598, 2130969599};
    /**
     * Same two values as ARR_A3, but a separate array object, and ARR_b5 holds its second value on
     * its own. An identity check between ARR_x3 and ARR_A3 is false even though their contents
     * match.
     */
    public static final int[] ARR_x3 = {2130968756, 2130970009};
    public static final int[] ARR_A3 = {2130968756, 2130970009};
    /**
     * The pair 2130969540 and 2130969543 appears together in many other arrays, including ARR_N,
     * ARR_d0, ARR_R1, ARR_v2, ARR_a4, ARR_A4 and ARR_Y5, at different positions in each.
     */
    public static final int[] ARR_D3 = {2130969540, 2130969543};
    /**
     * Shares its last two values, 16844159 and 2130969246, with ARR_K3; only the first entries of
     * the two arrays differ.
     */
    public static final int[] ARR_G3 = {16843958, 16844159, 2130969246};
    public static final int[] ARR_K3 = {16842804, 16844159, 2130969246};
    public static final int[] ARR_O3 = {2130968831, 2130969163};
    public static final int[] ARR_P3 = {2130969391};
    public static final int[] ARR_R3 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    /**
     * Twenty-three ascending values. Its entries 16842766, 16842960 and 16843156 are also the
     * first three entries of ARR_R3.
     */
    public static final int[] ARR_S3 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968638, 2130968658, 2130968660, 2130968672, 2130968879, 2130969108, 2130969109, 2130969400, 2130969547, 2130969964};
    public static final int[] ARR_T3 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969467, 2130969600};
    public static final int[] ARR_U3 = {2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356};
    public static final int[] ARR_V3 = {2130968675, 2130968676, 2130968964, 2130969367, 2130969369, 2130969435, 2130969472, 2130969473, 2130969474, 2130969980};
    public static final int[] ARR_W3 = {2130969402, 2130969405};
    public static final int[] ARR_X3 = {2130968680, 2130968916, 2130969172, 2130969357, 2130969368, 2130969551};
    public static final int[] ARR_Y3 = {2130968934, 2130969173};
    public static final int[] ARR_Z3 = {2130969859, 2130969860, 2130969861};
    /**
     * Twenty-three ascending values, ending with the 2130969540 and 2130969543 pair.
     */
    public static final int[] ARR_a4 = {16842964, 16842973, 16843039, 2130968981, 2130969082, 2130969138, 2130969140, 2130969142, 2130969143, 2130969144, 2130969145, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969158, 2130969161, 2130969343, 2130969540, 2130969543};
    public static final int[] ARR_b4 = {2130968828, 2130969857};
    public static final int[] ARR_c4 = {2130968686, 2130968961, 2130968962, 2130968963, 2130969245, 2130969333, 2130969340, 2130969373, 2130969394, 2130969407, 2130969494, 2130969574, 2130969575, 2130969576, 2130969577, 2130969578, 2130969965, 2130969966, 2130969967};
    public static final int[] ARR_d4 = {16843126, 16843465, 2130969409};
    public static final int[] ARR_e4 = {2130969589};
    public static final int[] ARR_f4 = {16842972, 16843551, 2130969214, 2130969368, 2130970017};
    public static final int[] ARR_g4 = {2130969328};
    public static final int[] ARR_i4 = {2130969348, 2130970010};
    public static final int[] ARR_j4 = {2130969420, 2130969426};
    /**
     * Twelve ascending values. Its first entry, 16842948, is also the only entry of ARR_t7.
     */
    public static final int[] ARR_k4 = {16842948, 16842987, 16842993, 2130969033, 2130969034, 2130969035, 2130969036, 2130969037, 2130969174, 2130969492, 2130969565, 2130969580};
    public static final int[] ARR_l4 = {2130969135};
    public static final int[] ARR_m4 = {2130968719};
    public static final int[] ARR_o4 = {16842970, 16843039, 16843296, 16843364, 2130968833, 2130968870, 2130968936, 2130969078, 2130969110, 2130969171, 2130969475, 2130969476, 2130969525, 2130969526, 2130969601, 2130969609, 2130970018};
    public static final int[] ARR_p4 = {2130968897, 2130968898, 2130968899, 2130968900, 2130968901, 2130968903, 2130968904, 2130968905, 2130968906, 2130968907};
    public static final int[] ARR_A4 = {2130968886, 2130968887, 2130968888, 2130968889, 2130968890, 2130968891, 2130968892, 2130969540, 2130969543, 2130969598, 2130969599};
    /**
     * Twenty-two ascending values, starting with the same 16842766 that opens ARR_R1.
     */
    public static final int[] ARR_K4 = {16842766, 16842788, 16843078, 16843486, 16843487, 2130969080, 2130969081, 2130969166, 2130969167, 2130969930, 2130969931, 2130969932, 2130969933, 2130969934, 2130969938, 2130969939, 2130969940, 2130969944, 2130969969, 2130969970, 2130969971, 2130969973};
    public static final int[] ARR_L4 = {2130969560, 2130969561, 2130969562};
    public static final int[] ARR_M4 = {16843039, 2130968659, 2130968677, 2130968700, 2130968703, 2130968704, 2130968981, 2130969334};
    public static final int[] ARR_V4 = {16842930, 16843126, 16843131, 16843362, 2130969461};
    public static final int[] ARR_W4 = {16842960, 2130968877};
    /**
     * Identical in content to ARR_h but a separate array, so changes to one never show in the
     * other.
     */
    public static final int[] ARR_X4 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] ARR_Y4 = {16843161};
    public static final int[] ARR_Z4 = {2130968937};
    public static final int[] ARR_a5 = {16843044, 16843045, 16843074, 2130969552, 2130969573, 2130969805, 2130969806, 2130969808, 2130969935, 2130969936, 2130969937, 2130969968, 2130969975, 2130969976};
    public static final int[] ARR_b5 = {2130970009};
    public static final int[] ARR_d5 = {16842754, 16842994, 16843087};
    /**
     * Twenty-six values. The first 23 run from 2130969830 to 2130969852, then 2130969853 is
     * skipped, so index 23 holds 2130969854.
     */
    public static final int[] ARR_h5 = {2130969830, 2130969831, 2130969832, 2130969833, 2130969834, 2130969835, 2130969836, 2130969837, 2130969838, 2130969839, 2130969840, 2130969841, 2130969842, 2130969843, 2130969844, 2130969845, 2130969846, 2130969847, 2130969848, 2130969849, 2130969850, 2130969851, 2130969852, 2130969854, 2130969855, 2130969856};
    public static final int[] ARR_I5 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969062, 2130969071, 2130969862, 2130969896};
    public static final int[] ARR_W5 = {2130969894};
    /**
     * Sixty-three ascending values. The 2130969540 and 2130969543 pair appears after 2130969466.
     */
    public static final int[] ARR_Y5 = {16842766, 16842906, 16843088, 2130968732, 2130968733, 2130968734, 2130968735, 2130968736, 2130968737, 2130968738, 2130968739, 2130968740, 2130968741, 2130968742, 2130968908, 2130968909, 2130968910, 2130968911, 2130968912, 2130968913, 2130968985, 2130968986, 2130968987, 2130968988, 2130968989, 2130968990, 2130968996, 2130968997, 2130968998, 2130968999, 2130969000, 2130969001, 2130969002, 2130969016, 2130969084, 2130969085, 2130969086, 2130969087, 2130969092, 2130969093, 2130969094, 2130969095, 2130969430, 2130969431, 2130969432, 2130969433, 2130969434, 2130969450, 2130969451, 2130969452, 2130969464, 2130969465, 2130969466, 2130969540, 2130969543, 2130969583, 2130969584, 2130969585, 2130969586, 2130969587, 2130969606, 2130969607, 2130969608};
    public static final int[] ARR_i7 = {16842804, 2130968992, 2130968993};
    /**
     * Its entries 2130968880 to 2130968885 also appear consecutively in ARR_a, at indices 3 to 8
     * there.
     */
    public static final int[] ARR_m7 = {16842927, 16843072, 2130968750, 2130968841, 2130968842, 2130968880, 2130968881, 2130968882, 2130968883, 2130968884, 2130968885, 2130969268, 2130969269, 2130969335, 2130969343, 2130969389, 2130969390, 2130969461, 2130969602, 2130969603, 2130969604, 2130969947, 2130969949, 2130969950, 2130969951, 2130969952, 2130969953, 2130969954, 2130969955, 2130969956};
    public static final int[] ARR_n7 = {16842804, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968703};
    public static final int[] ARR_o7 = {16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969977};
    public static final int[] ARR_p7 = {16842960, 2130968693, 2130968873, 2130968874, 2130968977, 2130969173, 2130969366, 2130969435, 2130969581, 2130969978, 2130969981};
    /**
     * Starts with 2130968877, which is the second entry of ARR_W4.
     */
    public static final int[] ARR_q7 = {2130968877, 2130969488, 2130969489, 2130969490, 2130969491};
    public static final int[] ARR_r7 = {16842752, 16842970, 2130969422, 2130969425, 2130969927};
    public static final int[] ARR_s7 = {16842964, 2130968703, 2130968704};
    /**
     * Holds only 16842948, the first entry of ARR_F1, ARR_G1, ARR_I1, ARR_m2 and ARR_k4, and the
     * second entry of ARR_n2.
     */
    public static final int[] ARR_t7 = {16842948};
    /**
     * Three ascending values. The first, 16842960, is also the first entry of ARR_i, ARR_p7 and
     * ARR_W4.
     */
    public static final int[] ARR_u7 = {16842960, 16842994, 16842995};

}
