function OHA_TEST(s) { return s; }
