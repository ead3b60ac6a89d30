// Play Hand: sends BWeb the hand diagrams that script.js's grab finds in this page (prompt playHand),
// or the LIN record in the page's address (prompt processLIN).
(function () {
  var found = window.bridgeSolverGrab ? window.bridgeSolverGrab() : {lin: null, boards: []};
  if (found.lin) {
    prompt("processLIN", found.lin);
  } else if (found.boards.length == 0) {
    prompt("displayAlert", "Play Hand|No hand diagram found");
  } else {
    var message = "playHand", fields = "";
    for (var i = 0; i < found.boards.length; i++) {
      message += "#" + found.boards[i][16];
      fields += "~" + found.boards[i].join("~");
    }
    prompt(message, fields);
  }
})();
