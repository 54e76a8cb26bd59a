/*
 * Holds only public static final fields: hundreds of int constants and a set of int arrays, with
 * no methods and no state that changes once the class is initialized. The int constants fall into
 * counting runs grouped by the characters after RES_, and the runs overlap, so one value often has
 * several names and a value alone cannot tell which name produced it. Each array lists its values
 * in strictly ascending order. Many values recur across arrays at different positions, so an index
 * only means something for the array it was taken from.
 */
package app.ids;

/**
 * Declared abstract, so new ResourceIds() does not compile. The class has no instance fields, so
 * every use goes through the static fields. The int fields are compile-time constants, which javac
 * copies into each class that reads them; after a value changes, every such class must be
 * recompiled or it keeps the old number.
 */
public abstract class ResourceIds {
    /**
     * RES_A = 10 continues the run RES_q = 0 through RES_z = 9 and carries it on up to RES_R = 27,
     * giving 28 values without repeats across those names. RES_b to RES_j (0 to 8) and RES_m to
     * RES_o (0 to 2) reuse the same low numbers.
     */
    public static final int RES_A = 10;
    /**
     * RES_A0 = 1 opens a run that climbs by one to RES_Z0 = 26. The lowercase 0 names restart
     * lower, at RES_a0 = 2 up to RES_u0 = 22, so RES_a0 equals RES_B0 and RES_u0 equals RES_V0.
     */
    public static final int RES_A0 = 1;
    /**
     * RES_A1 = 2 through RES_Z1 = 27 rise by one and stay exactly one above the matching 0-series
     * name: RES_A0 = 1 against RES_A1 = 2, and RES_Z0 = 26 against RES_Z1 = 27.
     */
    public static final int RES_A1 = 2;
    /**
     * The 2 series has no single run: RES_A2 = 12, RES_B2 = 15 and RES_C2 = 16 stand apart, RES_a2
     * to RES_e2 run 28 to 32, and most other 2 names restart near 0. One 2-series value therefore
     * cannot be derived from another by adding one.
     */
    public static final int RES_A2 = 12;
    public static final int RES_A3 = 23;
    /**
     * RES_A4 = 7 through RES_D4 = 10 count up by one, but RES_f4 = 7, RES_g4 = 8 and RES_h4 = 9
     * repeat the first three. Any mapping from value back to name has to choose between such
     * pairs.
     */
    public static final int RES_A4 = 7;
    /**
     * RES_A5 = 0 starts the uppercase 5 run, which climbs by one through RES_X5 = 23. The
     * lowercase 5 names restart at 0 several times (RES_c5, RES_h5, RES_n5), so 0 is shared by
     * many names here.
     */
    public static final int RES_A5 = 0;
    /**
     * RES_A6 = 27 picks up where RES_a6 = 1 through RES_z6 = 26 end, and the uppercase 6 names
     * continue to RES_I6 = 37 with one jump: RES_C6 = 29 is followed by RES_D6 = 32, so no
     * 6-series name holds 30 or 31.
     */
    public static final int RES_A6 = 27;
    /**
     * RES_A8 = 20 continues the lowercase 8 run RES_g8 = 0, RES_h8 = 1 through RES_z8 = 19, and
     * the uppercase names carry it on to RES_Z8 = 45. RES_a8, RES_b8 and RES_c8 break the pattern
     * at 24, 25 and 26, the same values as RES_E8, RES_F8 and RES_G8.
     */
    public static final int RES_A8 = 20;
    /**
     * RES_A9 = 74 is the largest int value in the class and sits one above RES_z9 = 73, so in the
     * 9 series the lowercase run comes first and this name closes it.
     */
    public static final int RES_A9 = 74;
    public static final int RES_B = 11;
    public static final int RES_B0 = 2;
    public static final int RES_B1 = 3;
    public static final int RES_B2 = 15;
    public static final int RES_B4 = 8;
    public static final int RES_B5 = 1;
    public static final int RES_B6 = 28;
    public static final int RES_B8 = 21;
    public static final int RES_C = 12;
    public static final int RES_C0 = 3;
    public static final int RES_C1 = 4;
    public static final int RES_C2 = 16;
    /**
     * RES_C3 = 0 through RES_H3 = 5 count up by one, as do RES_e3 = 0 through RES_x3 = 19. RES_y3
     * then jumps to 21, so no 3-series name holds 20, and RES_M3 = 7 after RES_L3 = 4 is another
     * jump. Names that sit next to each other do not always hold neighbouring values.
     */
    public static final int RES_C3 = 0;
    public static final int RES_C4 = 9;
    public static final int RES_C5 = 2;
    public static final int RES_C6 = 29;
    /**
     * RES_C7 = 0 opens a run that rises by one to RES_Z7 = 23. Lowercase names reuse its low end:
     * RES_n7 and RES_y7 are also 0 and RES_a7 is 7 like RES_J7. Equal constants cannot both be
     * case labels of one switch, so RES_C7, RES_n7 and RES_y7 cannot share one.
     */
    public static final int RES_C7 = 0;
    public static final int RES_C8 = 22;
    /**
     * RES_C9, RES_D9 and RES_E9 are 0, 1 and 2, far below the lowercase 9 run that starts at
     * RES_a9 = 46. Among the 9 names, a test such as value >= 46 selects the lowercase ones and
     * RES_A9 but none of these three.
     */
    public static final int RES_C9 = 0;
    public static final int RES_D = 13;
    public static final int RES_D0 = 4;
    public static final int RES_D1 = 5;
    public static final int RES_D3 = 1;
    public static final int RES_D4 = 10;
    public static final int RES_D5 = 3;
    public static final int RES_D6 = 32;
    public static final int RES_D7 = 1;
    public static final int RES_D8 = 23;
    public static final int RES_D9 = 1;
    public static final int RES_E = 14;
    public static final int RES_E0 = 5;
    public static final int RES_E1 = 6;
    public static final int RES_E2 = 0;
    public static final int RES_E3 = 2;
    public static final int RES_E5 = 4;
    public static final int RES_E6 = 33;
    public static final int RES_E7 = 2;
    public static final int RES_E8 = 24;
    public static final int RES_E9 = 2;
    public static final int RES_F = 15;
    public static final int RES_F0 = 6;
    public static final int RES_F1 = 7;
    public static final int RES_F3 = 3;
    public static final int RES_F5 = 5;
    public static final int RES_F6 = 34;
    public static final int RES_F7 = 3;
    public static final int RES_F8 = 25;
    public static final int RES_G = 16;
    public static final int RES_G0 = 7;
    public static final int RES_G1 = 8;
    public static final int RES_G3 = 4;
    /**
     * RES_G4 to RES_K4 run 0 to 4. Seven 4-series names are 0: RES_G4, RES_M4, RES_P4, RES_S4,
     * RES_W4, RES_j4 and RES_u4. The value 0 alone therefore cannot identify a 4-series name.
     */
    public static final int RES_G4 = 0;
    public static final int RES_G5 = 6;
    public static final int RES_G6 = 35;
    public static final int RES_G7 = 4;
    public static final int RES_G8 = 26;
    public static final int RES_H = 17;
    public static final int RES_H0 = 8;
    public static final int RES_H1 = 9;
    public static final int RES_H3 = 5;
    public static final int RES_H4 = 1;
    public static final int RES_H5 = 7;
    public static final int RES_H6 = 36;
    public static final int RES_H7 = 5;
    public static final int RES_H8 = 27;
    public static final int RES_I = 18;
    public static final int RES_I0 = 9;
    public static final int RES_I1 = 10;
    public static final int RES_I2 = 0;
    public static final int RES_I4 = 2;
    public static final int RES_I5 = 8;
    public static final int RES_I6 = 37;
    public static final int RES_I7 = 6;
    public static final int RES_I8 = 28;
    public static final int RES_J = 19;
    public static final int RES_J0 = 10;
    public static final int RES_J1 = 11;
    public static final int RES_J2 = 1;
    public static final int RES_J3 = 0;
    public static final int RES_J4 = 3;
    public static final int RES_J5 = 9;
    public static final int RES_J7 = 7;
    public static final int RES_J8 = 29;
    public static final int RES_K = 20;
    public static final int RES_K0 = 11;
    public static final int RES_K1 = 12;
    public static final int RES_K2 = 2;
    public static final int RES_K3 = 2;
    public static final int RES_K4 = 4;
    public static final int RES_K5 = 10;
    /**
     * RES_K6, RES_N6, RES_P6 and RES_T6 are all 0. RES_U6 to RES_Z6 run 1 to 6, exactly the values
     * RES_a6 to RES_f6 hold, so the same small numbers appear under both uppercase and lowercase
     * names.
     */
    public static final int RES_K6 = 0;
    public static final int RES_K7 = 8;
    public static final int RES_K8 = 30;
    public static final int RES_L = 21;
    public static final int RES_L0 = 12;
    public static final int RES_L1 = 13;
    public static final int RES_L3 = 4;
    public static final int RES_L5 = 11;
    public static final int RES_L7 = 9;
    public static final int RES_L8 = 31;
    public static final int RES_M = 22;
    public static final int RES_M0 = 13;
    public static final int RES_M1 = 14;
    public static final int RES_M3 = 7;
    public static final int RES_M4 = 0;
    public static final int RES_M5 = 12;
    public static final int RES_M7 = 10;
    public static final int RES_M8 = 32;
    public static final int RES_N = 23;
    public static final int RES_N0 = 14;
    public static final int RES_N1 = 15;
    public static final int RES_N4 = 1;
    public static final int RES_N5 = 13;
    public static final int RES_N6 = 0;
    public static final int RES_N7 = 11;
    public static final int RES_N8 = 33;
    public static final int RES_O = 24;
    public static final int RES_O0 = 15;
    public static final int RES_O1 = 16;
    public static final int RES_O3 = 1;
    public static final int RES_O5 = 14;
    public static final int RES_O7 = 12;
    public static final int RES_O8 = 34;
    public static final int RES_P = 25;
    public static final int RES_P0 = 16;
    public static final int RES_P1 = 17;
    public static final int RES_P2 = 0;
    public static final int RES_P3 = 2;
    public static final int RES_P4 = 0;
    public static final int RES_P5 = 15;
    public static final int RES_P6 = 0;
    public static final int RES_P7 = 13;
    public static final int RES_P8 = 35;
    public static final int RES_Q = 26;
    public static final int RES_Q0 = 17;
    public static final int RES_Q1 = 18;
    public static final int RES_Q2 = 1;
    public static final int RES_Q3 = 3;
    public static final int RES_Q4 = 1;
    public static final int RES_Q5 = 16;
    public static final int RES_Q7 = 14;
    public static final int RES_Q8 = 36;
    public static final int RES_R = 27;
    public static final int RES_R0 = 18;
    public static final int RES_R1 = 19;
    public static final int RES_R2 = 2;
    public static final int RES_R3 = 4;
    public static final int RES_R5 = 17;
    public static final int RES_R7 = 15;
    public static final int RES_R8 = 37;
    public static final int RES_S0 = 19;
    public static final int RES_S1 = 20;
    public static final int RES_S2 = 3;
    public static final int RES_S3 = 5;
    public static final int RES_S4 = 0;
    public static final int RES_S5 = 18;
    public static final int RES_S7 = 16;
    public static final int RES_S8 = 38;
    public static final int RES_T0 = 20;
    public static final int RES_T1 = 21;
    public static final int RES_T2 = 4;
    public static final int RES_T3 = 7;
    public static final int RES_T4 = 1;
    public static final int RES_T5 = 19;
    public static final int RES_T6 = 0;
    public static final int RES_T7 = 17;
    public static final int RES_T8 = 39;
    public static final int RES_U0 = 21;
    public static final int RES_U1 = 22;
    public static final int RES_U3 = 8;
    public static final int RES_U5 = 20;
    public static final int RES_U6 = 1;
    public static final int RES_U7 = 18;
    public static final int RES_U8 = 40;
    /**
     * RES_V = 0, RES_W = 2, RES_Y = 0 and RES_Z = 1 sit outside the q-to-R run and repeat its
     * lowest values. RES_V and RES_Y are equal to each other, and RES_W equals RES_o.
     */
    public static final int RES_V = 0;
    public static final int RES_V0 = 22;
    public static final int RES_V1 = 23;
    public static final int RES_V3 = 9;
    public static final int RES_V5 = 21;
    public static final int RES_V6 = 2;
    public static final int RES_V7 = 19;
    public static final int RES_V8 = 41;
    public static final int RES_W = 2;
    public static final int RES_W0 = 23;
    public static final int RES_W1 = 24;
    public static final int RES_W2 = 0;
    public static final int RES_W3 = 10;
    public static final int RES_W4 = 0;
    public static final int RES_W5 = 22;
    public static final int RES_W6 = 3;
    public static final int RES_W7 = 20;
    public static final int RES_W8 = 42;
    public static final int RES_X0 = 24;
    public static final int RES_X1 = 25;
    public static final int RES_X2 = 1;
    public static final int RES_X4 = 1;
    public static final int RES_X5 = 23;
    public static final int RES_X6 = 4;
    public static final int RES_X7 = 21;
    public static final int RES_X8 = 43;
    public static final int RES_Y = 0;
    public static final int RES_Y0 = 25;
    public static final int RES_Y1 = 26;
    public static final int RES_Y2 = 2;
    public static final int RES_Y3 = 0;
    public static final int RES_Y4 = 2;
    public static final int RES_Y6 = 5;
    public static final int RES_Y7 = 22;
    public static final int RES_Y8 = 44;
    public static final int RES_Z = 1;
    public static final int RES_Z0 = 26;
    public static final int RES_Z1 = 27;
    public static final int RES_Z2 = 3;
    public static final int RES_Z3 = 1;
    public static final int RES_Z4 = 3;
    public static final int RES_Z6 = 6;
    public static final int RES_Z7 = 23;
    public static final int RES_Z8 = 45;
    public static final int RES_a0 = 2;
    /**
     * RES_a1 = 27 equals RES_Z1 rather than following it, so a comparison against 27 matches
     * either name and the two cannot be case labels in one switch. The lowercase 1 run then climbs
     * to RES_n1 = 41, skipping 38 between RES_k1 = 37 and RES_l1 = 39. From RES_r1 on, the 1 names
     * restart at 0, 1, 0, 1, 2, 0, 1.
     */
    public static final int RES_a1 = 27;
    public static final int RES_a2 = 28;
    public static final int RES_a3 = 4;
    public static final int RES_a4 = 2;
    public static final int RES_a5 = 4;
    public static final int RES_a6 = 1;
    public static final int RES_a7 = 7;
    public static final int RES_a8 = 24;
    /**
     * RES_a9 = 46 starts the lowercase 9 run, which rises by one to RES_q9 = 62. It jumps to
     * RES_r9 = 65, leaving 63 and 64 without a 9-series name, and then rises by one again to
     * RES_z9 = 73.
     */
    public static final int RES_a9 = 46;
    public static final int RES_b = 0;
    public static final int RES_b0 = 3;
    public static final int RES_b1 = 28;
    public static final int RES_b2 = 29;
    public static final int RES_b3 = 5;
    public static final int RES_b4 = 3;
    public static final int RES_b6 = 2;
    public static final int RES_b7 = 8;
    public static final int RES_b8 = 25;
    public static final int RES_b9 = 47;
    public static final int RES_c = 1;
    public static final int RES_c0 = 4;
    public static final int RES_c1 = 29;
    public static final int RES_c2 = 30;
    public static final int RES_c3 = 6;
    public static final int RES_c4 = 4;
    public static final int RES_c5 = 0;
    public static final int RES_c6 = 3;
    public static final int RES_c7 = 9;
    public static final int RES_c8 = 26;
    public static final int RES_c9 = 48;
    public static final int RES_d = 2;
    public static final int RES_d0 = 5;
    public static final int RES_d1 = 30;
    public static final int RES_d2 = 31;
    public static final int RES_d4 = 5;
    public static final int RES_d5 = 1;
    public static final int RES_d6 = 4;
    public static final int RES_d9 = 49;
    public static final int RES_e = 3;
    public static final int RES_e0 = 6;
    public static final int RES_e1 = 31;
    public static final int RES_e2 = 32;
    public static final int RES_e3 = 0;
    public static final int RES_e4 = 6;
    public static final int RES_e5 = 2;
    public static final int RES_e6 = 5;
    public static final int RES_e8 = 0;
    public static final int RES_e9 = 50;
    public static final int RES_f = 4;
    public static final int RES_f0 = 7;
    public static final int RES_f1 = 32;
    public static final int RES_f3 = 1;
    public static final int RES_f4 = 7;
    public static final int RES_f6 = 6;
    public static final int RES_f7 = 2;
    public static final int RES_f9 = 51;
    public static final int RES_g = 5;
    public static final int RES_g0 = 8;
    public static final int RES_g1 = 33;
    public static final int RES_g2 = 0;
    public static final int RES_g3 = 2;
    public static final int RES_g4 = 8;
    public static final int RES_g6 = 7;
    public static final int RES_g7 = 3;
    public static final int RES_g8 = 0;
    public static final int RES_g9 = 52;
    public static final int RES_h = 6;
    public static final int RES_h0 = 9;
    public static final int RES_h1 = 34;
    public static final int RES_h2 = 1;
    public static final int RES_h3 = 3;
    public static final int RES_h4 = 9;
    public static final int RES_h5 = 0;
    public static final int RES_h6 = 8;
    public static final int RES_h7 = 4;
    public static final int RES_h8 = 1;
    public static final int RES_h9 = 53;
    public static final int RES_i = 7;
    public static final int RES_i0 = 10;
    public static final int RES_i1 = 35;
    public static final int RES_i3 = 4;
    public static final int RES_i5 = 1;
    public static final int RES_i6 = 9;
    public static final int RES_i7 = 5;
    public static final int RES_i8 = 2;
    public static final int RES_i9 = 54;
    public static final int RES_j = 8;
    public static final int RES_j0 = 11;
    public static final int RES_j1 = 36;
    public static final int RES_j3 = 5;
    public static final int RES_j4 = 0;
    public static final int RES_j5 = 2;
    public static final int RES_j6 = 10;
    public static final int RES_j7 = 6;
    public static final int RES_j8 = 3;
    public static final int RES_j9 = 55;
    public static final int RES_k0 = 12;
    public static final int RES_k1 = 37;
    public static final int RES_k3 = 6;
    public static final int RES_k4 = 1;
    public static final int RES_k5 = 3;
    public static final int RES_k6 = 11;
    public static final int RES_k8 = 4;
    public static final int RES_k9 = 56;
    public static final int RES_l0 = 13;
    public static final int RES_l1 = 39;
    public static final int RES_l2 = 0;
    public static final int RES_l3 = 7;
    public static final int RES_l4 = 2;
    public static final int RES_l5 = 4;
    public static final int RES_l6 = 12;
    public static final int RES_l8 = 5;
    public static final int RES_l9 = 57;
    public static final int RES_m = 0;
    public static final int RES_m0 = 14;
    public static final int RES_m1 = 40;
    public static final int RES_m2 = 1;
    public static final int RES_m3 = 8;
    public static final int RES_m4 = 3;
    public static final int RES_m6 = 13;
    public static final int RES_m8 = 6;
    public static final int RES_m9 = 58;
    public static final int RES_n = 1;
    public static final int RES_n0 = 15;
    public static final int RES_n1 = 41;
    public static final int RES_n3 = 9;
    public static final int RES_n4 = 4;
    public static final int RES_n5 = 0;
    public static final int RES_n6 = 14;
    public static final int RES_n7 = 0;
    public static final int RES_n8 = 7;
    public static final int RES_n9 = 59;
    public static final int RES_o = 2;
    public static final int RES_o0 = 16;
    public static final int RES_o2 = 0;
    public static final int RES_o3 = 10;
    public static final int RES_o4 = 5;
    public static final int RES_o5 = 1;
    public static final int RES_o6 = 15;
    public static final int RES_o7 = 1;
    public static final int RES_o8 = 8;
    public static final int RES_o9 = 60;
    public static final int RES_p0 = 17;
    public static final int RES_p2 = 1;
    public static final int RES_p3 = 11;
    public static final int RES_p4 = 6;
    public static final int RES_p5 = 2;
    public static final int RES_p6 = 16;
    public static final int RES_p7 = 2;
    public static final int RES_p8 = 9;
    public static final int RES_p9 = 61;
    public static final int RES_q = 0;
    public static final int RES_q0 = 18;
    public static final int RES_q2 = 2;
    public static final int RES_q3 = 12;
    public static final int RES_q4 = 7;
    public static final int RES_q5 = 3;
    public static final int RES_q6 = 17;
    public static final int RES_q7 = 3;
    public static final int RES_q8 = 10;
    public static final int RES_q9 = 62;
    public static final int RES_r = 1;
    public static final int RES_r0 = 19;
    public static final int RES_r1 = 0;
    public static final int RES_r2 = 3;
    public static final int RES_r3 = 13;
    public static final int RES_r4 = 11;
    public static final int RES_r5 = 4;
    public static final int RES_r6 = 18;
    public static final int RES_r7 = 4;
    public static final int RES_r8 = 11;
    public static final int RES_r9 = 65;
    public static final int RES_s = 2;
    public static final int RES_s0 = 20;
    public static final int RES_s1 = 1;
    public static final int RES_s2 = 4;
    public static final int RES_s3 = 14;
    public static final int RES_s4 = 12;
    public static final int RES_s5 = 5;
    public static final int RES_s6 = 19;
    public static final int RES_s7 = 5;
    public static final int RES_s8 = 12;
    public static final int RES_s9 = 66;
    public static final int RES_t = 3;
    public static final int RES_t0 = 21;
    public static final int RES_t2 = 5;
    public static final int RES_t3 = 15;
    public static final int RES_t5 = 6;
    public static final int RES_t6 = 20;
    public static final int RES_t7 = 6;
    public static final int RES_t8 = 13;
    public static final int RES_t9 = 67;
    public static final int RES_u = 4;
    public static final int RES_u0 = 22;
    public static final int RES_u1 = 0;
    public static final int RES_u2 = 6;
    public static final int RES_u3 = 16;
    public static final int RES_u4 = 0;
    public static final int RES_u5 = 7;
    public static final int RES_u6 = 21;
    public static final int RES_u7 = 7;
    public static final int RES_u8 = 14;
    public static final int RES_u9 = 68;
    public static final int RES_v = 5;
    /**
     * RES_v0 = 24 follows RES_u0 = 22, so 23 has no lowercase 0 name. The value also equals RES_X0
     * = 24, one more collision between the two cases.
     */
    public static final int RES_v0 = 24;
    public static final int RES_v1 = 1;
    public static final int RES_v2 = 7;
    public static final int RES_v3 = 17;
    public static final int RES_v4 = 1;
    public static final int RES_v5 = 8;
    public static final int RES_v6 = 22;
    public static final int RES_v7 = 8;
    public static final int RES_v8 = 15;
    public static final int RES_v9 = 69;
    public static final int RES_w = 6;
    public static final int RES_w1 = 2;
    public static final int RES_w2 = 8;
    public static final int RES_w3 = 18;
    public static final int RES_w4 = 2;
    public static final int RES_w5 = 9;
    public static final int RES_w6 = 23;
    public static final int RES_w7 = 9;
    public static final int RES_w8 = 16;
    public static final int RES_w9 = 70;
    public static final int RES_x = 7;
    public static final int RES_x0 = 0;
    public static final int RES_x2 = 9;
    public static final int RES_x3 = 19;
    public static final int RES_x4 = 3;
    public static final int RES_x5 = 10;
    public static final int RES_x6 = 24;
    public static final int RES_x8 = 17;
    public static final int RES_x9 = 71;
    public static final int RES_y = 8;
    public static final int RES_y1 = 0;
    public static final int RES_y2 = 10;
    public static final int RES_y3 = 21;
    public static final int RES_y4 = 4;
    public static final int RES_y5 = 11;
    public static final int RES_y6 = 25;
    public static final int RES_y7 = 0;
    public static final int RES_y8 = 18;
    public static final int RES_y9 = 72;
    public static final int RES_z = 9;
    public static final int RES_z0 = 0;
    public static final int RES_z1 = 1;
    public static final int RES_z2 = 11;
    public static final int RES_z3 = 22;
    public static final int RES_z4 = 6;
    public static final int RES_z6 = 26;
    public static final int RES_z8 = 19;
    public static final int RES_z9 = 73;
    /**
     * Unlike the ints above, the arrays are not compile-time constants. Each initializer builds a
     * new array once, when the class is initialized, and readers reach it through the field at run
     * time, so editing a list here takes effect without recompiling the classes that read it.
     * RES_ARRAY_a has 9 elements, indexes 0 to 8, with 2130969139 at index 3.
     */
    public static final int[] RES_ARRAY_a = {16842964, 16843919, 16844096, 2130969139, 2130969174, 2130969503, 2130969504, 2130969505, 2130969955};
    
    /**
     * Four elements with a gap: 2130969946 and 2130969947 sit at indexes 0 and 1, and index 2
     * holds 2130969951 because the values in between are not listed here. Two of them, 2130969949
     * and 2130969950, form RES_ARRAY_E4.
     */
    public static final int[] RES_ARRAY_k = {2130969946, 2130969947, 2130969951, 2130969952};
    
    /**
     * Three consecutive values, so element i is 2130969499 + i for i from 0 to 2.
     */
    public static final int[] RES_ARRAY_l = {2130969499, 2130969500, 2130969501};
    
    /**
     * 28 elements, indexes 0 to 27. In the block starting at index 2, value minus 2130968680 gives
     * the index for 2130968682 to 2130968687. It is off by one from 2130968689 on, because
     * 2130968688 is not listed, so index 8 holds 2130968689.
     */
    public static final int[] RES_ARRAY_p = {2130968660, 2130968672, 2130968682, 2130968683, 2130968684, 2130968685, 2130968686, 2130968687, 2130968689, 2130968690, 2130968691, 2130968692, 2130968693, 2130968694, 2130968695, 2130968696, 2130968697, 2130968698, 2130968699, 2130969326, 2130969327, 2130969418, 2130969595, 2130969599, 2130969683, 2130969685, 2130970205, 2130970206};
    
    /**
     * 16 elements. Index 12 is 2130970221 and indexes 13 to 15 hold 2130970223 to 2130970225, so
     * the last four values are not one consecutive block.
     */
    public static final int[] RES_ARRAY_S = {16843065, 2130969311, 2130969351, 2130969355, 2130969363, 2130969610, 2130969888, 2130969890, 2130970164, 2130970167, 2130970184, 2130970215, 2130970221, 2130970223, 2130970224, 2130970225};
    
    /**
     * 17 elements. 2130969139 is at index 2 here but at index 3 in RES_ARRAY_a, so a position read
     * from one array cannot be used on another.
     */
    public static final int[] RES_ARRAY_T = {2130968632, 2130968680, 2130969139, 2130969208, 2130969209, 2130969210, 2130969211, 2130969213, 2130969214, 2130969215, 2130969315, 2130969605, 2130969675, 2130969701, 2130969703, 2130969704, 2130969796};
    
    /**
     * Five elements ending in the pair 2130969842, 2130969853 at indexes 3 and 4. RES_ARRAY_B3
     * ends with the same pair.
     */
    public static final int[] RES_ARRAY_U = {16843072, 2130968931, 2130969380, 2130969842, 2130969853};
    
    /**
     * 25 elements. Its first five values match the first five of RES_ARRAY_e7 index for index, so
     * indexes 0 to 4 agree across the two arrays. Index 5 differs: 2130968707 here, 2130968976
     * there.
     */
    public static final int[] RES_ARRAY_X = {16843039, 16843040, 16843840, 2130968680, 2130968706, 2130968707, 2130968708, 2130968709, 2130968710, 2130968711, 2130968713, 2130968714, 2130968715, 2130968716, 2130969288, 2130969532, 2130969533, 2130969534, 2130969701, 2130969703, 2130969704, 2130969708, 2130969842, 2130969853, 2130969886};
    
    /**
     * Eleven consecutive values, so element i equals 2130968770 + i, and the last, index 10, is
     * 2130968780.
     */
    public static final int[] RES_ARRAY_w0 = {2130968770, 2130968771, 2130968772, 2130968773, 2130968774, 2130968775, 2130968776, 2130968777, 2130968778, 2130968779, 2130968780};
    
    /**
     * 42 elements, indexes 0 to 41. The seven values below 2130968000 fill indexes 0 to 6, and
     * 2130968840 through 2130968846 are consecutive at indexes 25 to 31.
     */
    public static final int[] RES_ARRAY_y0 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968791, 2130968792, 2130968796, 2130968797, 2130968800, 2130968801, 2130968802, 2130968804, 2130968805, 2130968806, 2130968807, 2130968808, 2130968809, 2130968810, 2130968815, 2130968816, 2130968817, 2130968819, 2130968840, 2130968841, 2130968842, 2130968843, 2130968844, 2130968845, 2130968846, 2130969159, 2130969312, 2130969330, 2130969336, 2130969799, 2130969842, 2130969853, 2130969893, 2130970083, 2130970098};
    
    /**
     * Seven elements. 2130969837 sits at index 4 both here and in RES_ARRAY_I3, but 2130969908 is
     * at index 6 here and at index 7 there.
     */
    public static final int[] RES_ARRAY_o1 = {2130968790, 2130968811, 2130968812, 2130968813, 2130969837, 2130969906, 2130969908};
    
    public static final int[] RES_ARRAY_p1 = {2130969350, 2130969353, 2130969356, 2130969358, 2130969362};
    
    public static final int[] RES_ARRAY_q1 = {2130968836, 2130968839};
    
    public static final int[] RES_ARRAY_t1 = {2130968837, 2130969567, 2130969838};
    
    /**
     * 33 elements. 2130969185 to 2130969195 are consecutive at indexes 7 to 17, so inside that
     * block the index is the value minus 2130969178; for example, 2130969190 gives 12.
     */
    public static final int[] RES_ARRAY_x1 = {2130968852, 2130968853, 2130968854, 2130968855, 2130968856, 2130968857, 2130968972, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969207, 2130969282, 2130969598, 2130969810, 2130969812, 2130969956, 2130969967, 2130969969, 2130970134, 2130970136, 2130970137, 2130970144, 2130970145, 2130970148, 2130970151};
    
    public static final int[] RES_ARRAY_f2 = {2130969430, 2130969431};
    
    /**
     * Three elements, each also present in RES_ARRAY_X, where they sit at indexes 3, 18 and 21
     * rather than 0, 1 and 2.
     */
    public static final int[] RES_ARRAY_i2 = {2130968680, 2130969701, 2130969708};
    
    public static final int[] RES_ARRAY_j2 = {2130968851, 2130969139, 2130969197, 2130969198, 2130969312, 2130969893, 2130969898};
    
    public static final int[] RES_ARRAY_k2 = {2130968704, 2130968705};
    
    public static final int[] RES_ARRAY_n2 = {16842766, 2130968680, 2130968681, 2130968723, 2130969139, 2130969159, 2130969216, 2130969221, 2130969312, 2130969328, 2130969597, 2130969770, 2130969799, 2130969842, 2130969853, 2130969893, 2130970199};
    
    /**
     * One element, equal to RES_ARRAY_k2[0]. A single-element array can be read only at index 0;
     * any other index throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] RES_ARRAY_D2 = {2130968704};
    
    /**
     * Five elements. Indexes 1 to 4 hold the four values that RES_ARRAY_L2 keeps at indexes 0 to
     * 3; they are shifted by one because 2130968680 comes first here.
     */
    public static final int[] RES_ARRAY_F2 = {2130968680, 2130969530, 2130969532, 2130969533, 2130969534};
    
    public static final int[] RES_ARRAY_G2 = {2130969323, 2130969508};
    
    public static final int[] RES_ARRAY_H2 = {16843017, 16843264, 2130969284};
    
    public static final int[] RES_ARRAY_L2 = {2130969530, 2130969532, 2130969533, 2130969534, 2130969701, 2130969703, 2130969704, 2130969706, 2130969708};
    
    public static final int[] RES_ARRAY_M2 = {2130969349, 2130969357, 2130970180, 2130970182, 2130970183};
    
    public static final int[] RES_ARRAY_N2 = {2130968939, 2130968940, 2130968955, 2130969355, 2130969362};
    
    /**
     * Five elements: 2130968673 to 2130968676 are consecutive at indexes 0 to 3, and 2130968680
     * follows at index 4.
     */
    public static final int[] RES_ARRAY_O2 = {2130968673, 2130968674, 2130968675, 2130968676, 2130968680};
    
    /**
     * Six consecutive values, so element i is 2130969536 + i for i from 0 to 5.
     */
    public static final int[] RES_ARRAY_U2 = {2130969536, 2130969537, 2130969538, 2130969539, 2130969540, 2130969541};
    
    /**
     * Seven elements. The last four, 2130969901 to 2130969904, are consecutive at indexes 3 to 6.
     */
    public static final int[] RES_ARRAY_V2 = {16843296, 16843916, 2130969129, 2130969901, 2130969902, 2130969903, 2130969904};
    
    /**
     * 24 elements, indexes 0 to 23, with 2130969139 at index 10. 16843191 to 16843194 sit at
     * indexes 2 to 5, the same values RES_ARRAY_X3 holds at indexes 0 to 3.
     */
    public static final int[] RES_ARRAY_d3 = {16842964, 16843014, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968680, 2130968681, 2130968982, 2130969139, 2130969329, 2130969331, 2130969333, 2130969334, 2130969337, 2130969338, 2130969693, 2130969799, 2130969842, 2130969853, 2130969958, 2130969959, 2130970150};
    
    /**
     * Six elements sharing indexes 0 and 1 with RES_ARRAY_I3, and both arrays have 2130969367 at
     * index 3. Yet 2130969842 is at index 4 here and index 5 there, because RES_ARRAY_I3 lists
     * 2130969837 before it.
     */
    public static final int[] RES_ARRAY_B3 = {16842766, 16843027, 2130968756, 2130969367, 2130969842, 2130969853};
    
    public static final int[] RES_ARRAY_I3 = {16842766, 16843027, 2130968789, 2130969367, 2130969837, 2130969842, 2130969853, 2130969908};
    
    /**
     * 11 elements. 2130969070 to 2130969073 fill indexes 2 to 5, and 2130970238 to 2130970240 fill
     * indexes 8 to 10.
     */
    public static final int[] RES_ARRAY_N3 = {16843277, 2130968680, 2130969070, 2130969071, 2130969072, 2130969073, 2130969682, 2130969783, 2130970238, 2130970239, 2130970240};
    
    public static final int[] RES_ARRAY_X3 = {16843191, 16843192, 16843193, 16843194, 2130969377, 2130969391, 2130969392, 2130969399, 2130969400, 2130969405};
    
    /**
     * 13 elements, with 2130968793 to 2130968796 consecutive at indexes 3 to 6.
     */
    public static final int[] RES_ARRAY_i4 = {16843237, 2130968764, 2130968791, 2130968793, 2130968794, 2130968795, 2130968796, 2130969799, 2130969842, 2130969853, 2130969948, 2130969958, 2130969959};
    
    public static final int[] RES_ARRAY_t4 = {16843015, 2130968748, 2130968750, 2130968752, 2130968753, 2130968759, 2130968781, 2130968798, 2130969162, 2130969169, 2130970202};
    
    public static final int[] RES_ARRAY_E4 = {2130969949, 2130969950};
    
    public static final int[] RES_ARRAY_F4 = {2130969095, 2130969097, 2130969098, 2130969100, 2130969422};
    
    /**
     * Two elements, both also in RES_ARRAY_t4 at its indexes 5 and 10. The second value,
     * 2130970202, is also the only element of RES_ARRAY_z7.
     */
    public static final int[] RES_ARRAY_L4 = {2130968759, 2130970202};
    
    /**
     * Just the pair 2130969842, 2130969853. The same pair appears as adjacent elements in
     * RES_ARRAY_U, RES_ARRAY_X, RES_ARRAY_y0, RES_ARRAY_d3, RES_ARRAY_Z5 and RES_ARRAY_f8, among
     * others, with 2130969842 first as ascending order requires.
     */
    public static final int[] RES_ARRAY_O4 = {2130969842, 2130969853};
    
    public static final int[] RES_ARRAY_R4 = {2130969068, 2130969957};
    
    /**
     * Seven elements in two consecutive blocks: 2130970108 to 2130970111 at indexes 0 to 3, and
     * 2130970169 to 2130970171 at indexes 4 to 6.
     */
    public static final int[] RES_ARRAY_U4 = {2130970108, 2130970109, 2130970110, 2130970111, 2130970169, 2130970170, 2130970171};
    
    public static final int[] RES_ARRAY_V4 = {16843958, 16844144, 16844159, 2130969280, 2130969507};
    
    /**
     * Three elements. 16844159 and 2130969507 sit at indexes 1 and 2 here, and at indexes 2 and 4
     * in RES_ARRAY_V4.
     */
    public static final int[] RES_ARRAY_b5 = {16842804, 16844159, 2130969507};
    
    public static final int[] RES_ARRAY_f5 = {2130968680, 2130968838, 2130969409};
    
    public static final int[] RES_ARRAY_g5 = {2130969527, 2130969529, 2130969675, 2130969968, 2130970135};
    
    /**
     * 12 elements. It ends with 2130969842 but, unlike the arrays that carry the 2130969842,
     * 2130969853 pair, it does not contain 2130969853.
     */
    public static final int[] RES_ARRAY_m5 = {16843093, 16843097, 16843173, 2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969182, 2130969196, 2130969531, 2130969842};
    
    /**
     * 24 elements, with 2130969402 to 2130969405 consecutive at indexes 15 to 18.
     */
    public static final int[] RES_ARRAY_z5 = {2130968628, 2130968680, 2130969139, 2130969324, 2130969325, 2130969332, 2130969375, 2130969376, 2130969378, 2130969381, 2130969383, 2130969384, 2130969388, 2130969389, 2130969390, 2130969402, 2130969403, 2130969404, 2130969405, 2130969413, 2130969414, 2130969417, 2130969602, 2130969604};
    
    /**
     * 18 elements. 2130969701, 2130969706 and 2130969708 sit at indexes 11 to 13; RES_ARRAY_L2
     * also lists all three.
     */
    public static final int[] RES_ARRAY_Y5 = {2130968850, 2130968964, 2130969174, 2130969181, 2130969183, 2130969184, 2130969304, 2130969305, 2130969386, 2130969398, 2130969606, 2130969701, 2130969706, 2130969708, 2130969813, 2130969842, 2130969853, 2130969965};
    
    /**
     * 38 elements, with 2130969390 to 2130969397 forming a run of eight at indexes 17 to 24.
     */
    public static final int[] RES_ARRAY_Z5 = {16842931, 16842964, 16842973, 16843039, 2130968726, 2130969097, 2130969098, 2130969127, 2130969139, 2130969156, 2130969304, 2130969376, 2130969379, 2130969382, 2130969383, 2130969384, 2130969385, 2130969390, 2130969391, 2130969392, 2130969393, 2130969394, 2130969395, 2130969396, 2130969397, 2130969401, 2130969403, 2130969405, 2130969406, 2130969604, 2130969842, 2130969853, 2130969943, 2130969961, 2130969962, 2130969963, 2130969964, 2130970159};
    
    /**
     * One element, the value RES_ARRAY_t1 keeps at index 1.
     */
    public static final int[] RES_ARRAY_J6 = {2130969567};
    
    public static final int[] RES_ARRAY_L6 = {2130969611, 2130970204};
    
    public static final int[] RES_ARRAY_M6 = {2130969369};
    
    public static final int[] RES_ARRAY_O6 = {2130968712};
    
    /**
     * 17 elements. 2130969503 and 2130969504 sit at indexes 10 and 11 here, and at indexes 5 and 6
     * in RES_ARRAY_a.
     */
    public static final int[] RES_ARRAY_Q6 = {16842804, 16843039, 16843087, 16843088, 2130968680, 2130969075, 2130969077, 2130969139, 2130969283, 2130969313, 2130969503, 2130969504, 2130969675, 2130969958, 2130969959, 2130970080, 2130970133};
    
    /**
     * 29 elements, indexes 0 to 28. Seven values below 2130968000 come first, and 2130969824 to
     * 2130969826 sit at indexes 22 to 24.
     */
    public static final int[] RES_ARRAY_R6 = {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968648, 2130968649, 2130968663, 2130968670, 2130968680, 2130968840, 2130968930, 2130969076, 2130969289, 2130969304, 2130969313, 2130969339, 2130969423, 2130969778, 2130969779, 2130969824, 2130969825, 2130969826, 2130969966, 2130969976, 2130970201, 2130970213};
    
    /**
     * Ten elements: 2130968977 to 2130968981 at indexes 0 to 4, then 2130968984 to 2130968988 at
     * indexes 5 to 9. Value minus 2130968977 gives the index only for the first five. 2130968982
     * appears in RES_ARRAY_d3 but not here.
     */
    public static final int[] RES_ARRAY_S6 = {2130968977, 2130968978, 2130968979, 2130968980, 2130968981, 2130968984, 2130968985, 2130968986, 2130968987, 2130968988};
    
    /**
     * 11 elements. 2130968965 to 2130968971 run consecutively at indexes 0 to 6, so there the
     * index equals the value minus 2130968965.
     */
    public static final int[] RES_ARRAY_d7 = {2130968965, 2130968966, 2130968967, 2130968968, 2130968969, 2130968970, 2130968971, 2130969842, 2130969853, 2130969958, 2130969959};
    
    public static final int[] RES_ARRAY_e7 = {16843039, 16843040, 16843840, 2130968680, 2130968706, 2130968976, 2130969842, 2130969853};
    
    /**
     * 41 elements, indexes 0 to 40, with 2130970172 to 2130970179 forming a run of eight at
     * indexes 31 to 38.
     */
    public static final int[] RES_ARRAY_k7 = {16842766, 16842788, 16842948, 16843078, 16843486, 16843487, 2130968782, 2130969302, 2130969303, 2130969412, 2130969415, 2130969612, 2130970105, 2130970106, 2130970107, 2130970112, 2130970113, 2130970114, 2130970118, 2130970119, 2130970120, 2130970121, 2130970122, 2130970126, 2130970127, 2130970128, 2130970129, 2130970164, 2130970165, 2130970166, 2130970168, 2130970172, 2130970173, 2130970174, 2130970175, 2130970176, 2130970177, 2130970178, 2130970179, 2130970181, 2130970183};
    
    public static final int[] RES_ARRAY_l7 = {2130969912, 2130969913, 2130969914};
    
    /**
     * Ten elements, with 2130969139 at index 6; that value sits at index 2 in RES_ARRAY_T and
     * index 10 in RES_ARRAY_d3.
     */
    public static final int[] RES_ARRAY_m7 = {16843039, 2130968626, 2130968652, 2130968677, 2130968680, 2130968681, 2130969139, 2130969593, 2130969842, 2130969853};
    
    public static final int[] RES_ARRAY_x7 = {2130970227};
    
    public static final int[] RES_ARRAY_z7 = {2130970202};
    
    /**
     * Three elements. This is the only array in the class whose values all lie below 2130968000.
     */
    public static final int[] RES_ARRAY_A7 = {16842754, 16842994, 16843087};
    
    /**
     * 27 elements. The first 22 are consecutive from 2130969989, so index 21 is 2130970010. Then
     * 2130970011 and 2130970014 are skipped, which puts 2130970012 at index 22 and 2130970015 at
     * index 24.
     */
    public static final int[] RES_ARRAY_B7 = {2130969989, 2130969990, 2130969991, 2130969992, 2130969993, 2130969994, 2130969995, 2130969996, 2130969997, 2130969998, 2130969999, 2130970000, 2130970001, 2130970002, 2130970003, 2130970004, 2130970005, 2130970006, 2130970007, 2130970008, 2130970009, 2130970010, 2130970012, 2130970013, 2130970015, 2130970016, 2130970017};
    
    public static final int[] RES_ARRAY_d8 = {2130970088};
    
    /**
     * 75 elements, indexes 0 to 74, the longest array in the class. After seven values below
     * 2130968000, 2130968731 to 2130968741 form a run of eleven at indexes 7 to 17.
     */
    public static final int[] RES_ARRAY_f8 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968731, 2130968732, 2130968733, 2130968734, 2130968735, 2130968736, 2130968737, 2130968738, 2130968739, 2130968740, 2130968741, 2130968989, 2130968990, 2130968991, 2130968992, 2130968993, 2130968994, 2130969036, 2130969037, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969170, 2130969171, 2130969180, 2130969307, 2130969308, 2130969309, 2130969310, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969713, 2130969714, 2130969715, 2130969716, 2130969717, 2130969746, 2130969747, 2130969748, 2130969766, 2130969767, 2130969768, 2130969842, 2130969853, 2130969936, 2130969937, 2130969938, 2130969939, 2130969940, 2130969941, 2130969942, 2130969973, 2130969974, 2130969975};
    
    /**
     * Three elements. 16842804 comes first here, as it does in RES_ARRAY_y0, RES_ARRAY_b5,
     * RES_ARRAY_Q6, RES_ARRAY_R6 and RES_ARRAY_F9, so it is the smallest value in each of them.
     */
    public static final int[] RES_ARRAY_B9 = {16842804, 2130969157, 2130969158};
    
    /**
     * Nine elements, indexes 0 to 8. 16843071 and 16843072 are adjacent at indexes 4 and 5, and
     * 16843072 is also RES_ARRAY_U[0].
     */
    public static final int[] RES_ARRAY_F9 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968680, 2130969892};
}
