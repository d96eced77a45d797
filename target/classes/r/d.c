Keys on the remote screen

Arrows: move the mouse cursor. At the edge of the screen the view moves on. Hold a key to move faster.
Select: click (in scroll mode: zoom).

1 - click
2 - double click
3 - right click
6 - press the button / release it (to drag)
0 - keyboard: type a text and send it
4 - shortcuts
8 - zoom in
9 - zoom out
* - scroll mode on / off: the arrows move the view
# - special keys: Enter, Esc, Tab, PgUp, PgDown, Home, End, Del, Backspace, Ctrl, Alt, Shift, F1-F12 and direct input

Direct input: each key you press is sent to the computer at once, the arrows send the arrow keys. The menu key ends it.
