package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 스크린 상태 인터페이스
 */
public interface GameScreen {

    /** 키 처리 */
    boolean handleKey(int key);

    /** 게임 로직 업데이트 */
    int update(int deltaMs);

    /** 화면 렌더링 */
    void paint(Graphics g);

    /** 터치 처리 */
    void onPointer(int x, int y);

    /** 상태 초기화 */
    void reset();

    /** 화면 상태값 변경 */
    void setState(int state);

    /** 화면 타이틀 설정 */
    String getTitle();

    /** 화면 상태값 반환 */
    int getState();
}
