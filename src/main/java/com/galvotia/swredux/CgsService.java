/*
 * Declares the achievement service the game calls, whatever backend sits behind it. One index
 * constant per achievement, 0 to 19, is what callers pass to incrementAchievement and
 * unlockAchievement, and each implementation maps that index to its own achievement id. A step
 * table gives how many increments each achievement needs.
 */
package com.galvotia.swredux;

public interface CgsService
{
    int ACHIEVEMENT_SWORD_KILLS = 0;
    int ACHIEVEMENT_SINGAPORE = 1;
    int ACHIEVEMENT_KABOOM = 2;
    int ACHIEVEMENT_SAILOR_MOON = 3;
    int ACHIEVEMENT_SNAKE = 4;
    int ACHIEVEMENT_SUMO = 5;
    int ACHIEVEMENT_COOKIES = 6;
    int ACHIEVEMENT_CRAZY_RABBIT = 7;
    int ACHIEVEMENT_RABBITS_SEX = 8;
    int ACHIEVEMENT_ENTER_THE_WANG = 9;
    int ACHIEVEMENT_CODE_OF_HONOR = 10;
    int ACHIEVEMENT_SECRETS = 11;
    int ACHIEVEMENT_WANTON_DESTRUCTION = 12;
    int ACHIEVEMENT_TWIN_DRAGON = 13;
    int ACHIEVEMENT_SPEED_RUNNER = 14;
    int ACHIEVEMENT_CORPORATE_VIOLENCE = 15;
    int ACHIEVEMENT_ZILLACIDE = 16;
    int ACHIEVEMENT_SPEED_RACER = 17;
    int ACHIEVEMENT_PACHINKO = 18;
    int ACHIEVEMENT_MY_BAD = 19;

    /**
     * Indexed by the constants above, so the order must match them. For example, SWORD_KILLS needs
     * 100 increments, while an entry of 1 is completed by a single increment.
     */
    int[] sAchievementSteps = new int[] {
        100, // SWORD_KILLS
        1, // SINGAPORE
        1, // KABOOM
        1, // SAILOR_MOON
        1, // SNAKE
        1, // SUMO
        50, // COOKIES
        1, // CRAZY_RABBIT
        1, // RABBITS_SEX
        1, // ENTER_THE_WANG
        1, // CODE_OF_HONOR
        70, // SECRETS
        1, // WANTON_DESTRUCTION
        1, // TWIN_DRAGON
        1, // SPEED_RUNNER
        50, // CORPORATE_VIOLENCE
        500, // ZILLACIDE
        1, // SPEED_RACER
        10, // PACHINKO
        20, // MY_BAD
    };

    void connect();

    void disconnect();

    void incrementAchievement(int which);

    boolean isConnected();

    void onActivityPause();

    void onActivityResume();

    void showAchievementsOverlay();

    void unlockAchievement(int which);
}
