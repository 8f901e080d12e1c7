# Backend stand-in data (stubs/backend): the server drops these leading "#" lines before it answers.
# online_api.php: the game servers with their online and bonus (2 shows the X2 badge).
[
  {"serverid": 1, "name": "Москва", "players": "120", "max_players": "1000", "bonus": 2},
  {"serverid": 2, "name": "Казань", "players": "45", "max_players": "500", "bonus": 0}
]
